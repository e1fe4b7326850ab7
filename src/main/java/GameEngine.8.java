/*
 * Advances one frame of a turn-based tactics game whose whole state lives in static fields.
 * updateGame counts down timers, then applies the flags units queued during the previous frame.
 * While the event ring (eventHead/eventTail) is idle it reads player input or runs the computer's
 * choice for the active unit. It then moves particles, runs the logic for the current gameState3,
 * glides the camera while animating, and may finally open the menu. Positions are fixed point with
 * 8 fractional bits and tiles are 32 by 16 pixels, so a column is (x >> 8) / 32 and a row is (y >>
 * 8) / 16.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that is also Runnable. Every field below is static, so this state is shared by every
 * instance and by any class that reaches these fields.
 */
public final class GameEngine extends Canvas implements Runnable {

    private static int[] scanRows;

    private static int[] scanCols;

    private static int[][] tileMap;

    /**
     * Set to -1, which turns on every bit, when a multiplayer game first accepts input after its
     * queued events are drained.
     */
    private static int dirtyFlags;

    /**
     * When a finished level is left, slots 11 to 127 are disposed and set to null, except 50 and
     * 59. Slot 3 is cleared the same way.
     */
    static Screen[] sprites;

    private static Screen activeSprite;

    /**
     * Link used only when isModeTwo() is true. updateGame reads waiting and isHost and calls send,
     * restart and stop on it.
     */
    private static BluetoothLink engine;

    static int currentStage;

    private static String statusText;

    static int difficulty;

    /**
     * While true, the end-of-level screen capture, the state change after it and the deferred
     * triggerAction call are all skipped.
     */
    private static boolean paused2;

    /** Countdown; the menu opens when it reaches zero. */
    private static int pauseDepth;

    private static long clockMillis;

    /**
     * Milliseconds subtracted each frame from endPhase, hintTimer and alertTimer while each of
     * them is non-negative.
     */
    private static int frameDelta;

    private static boolean dirty;

    private static Image backBuffer;

    private static boolean soundOn;

    static Image spriteSheet;

    static Graphics graphics;

    private static Graphics screenGraphics;

    /** Particle effect: 80 particles of 5 shorts each (x, y, dx, dy, extra). */
    private static short[] particles;

    /**
     * Particles move only while this is set and gameState3 is not 1.
     */
    private static boolean particlesActive;

    static int cameraX;

    /**
     * The end-of-level capture starts only when this is exactly 0, and the state change after it
     * needs a value of 0 or less.
     */
    private static int clipMinY;

    /** Aim angle in degrees. */
    public static int heading;

    /** Aim angle in degrees, fixed point (8 fractional bits). */
    public static int cameraPixelX;

    /**
     * Set to 0 in aiming mode on any frame that has no rotate key held.
     */
    private static int clipMaxX;

    /**
     * Input mode. For the player, mode 2 walks with the cursor, mode 1 turns cameraPixelX and
     * fires, and mode 0 and mode 4 are left with the bits of firedFrames. For the computer, mode 2
     * picks a unit and a path and mode 1 fires.
     */
    private static int mode;

    public static int aimTimer;

    private static int animLimit;

    private static Unit player;

    /**
     * Cursor column, always clamped to 0..mapWidth-1 before it is written into hero.x.
     */
    private static int cursorX;

    /**
     * Cursor row, always clamped to 0..mapHeight-1 before it is written into hero.y.
     */
    private static int cursorY;

    /**
     * clockMillis when a movement key last moved the cursor. It throttles cursor steps to one
     * every 120 ms.
     */
    private static long lastTime;

    static int gameState2;

    static int difficulty2;

    private static boolean canSpawn;

    private static byte[] dataBlob;

    private static short[] cellIndices;

    private static boolean initialized;

    private static int levelIndex;

    private static int pendingState;

    private static byte[] dataBuf;

    private static int[] levelOffsets;

    private static int[] cellState;

    private static boolean dialogOpen;

    private static boolean interrupted;

    private static Unit[] units2;

    private static int[][] attackTable;

    private static int[] cooldowns;

    static int[][] blockedTiles2;

    static int[][][] mapLayers;

    static int[][] allyTable;

    private static int allyCount;

    private static boolean alertPending;

    public static int stageNumber;

    private static boolean pendingResult;

    static int[][] spawnTable;

    private static byte[] moveCosts;

    private static byte[] heavyMoveCosts;

    static int[][] eventTable;

    private static byte[] activeMoveCosts;

    public static Unit[] playerUnits;

    public static int playerUnitCount;

    /**
     * playerUnits index where the computer's unit search starts. It is stored back only when a
     * unit is chosen.
     */
    private static int lastUnitIndex;

    public static Unit activeUnit;

    public static Unit lastTarget;

    /**
     * Type of each queued event in a ring of 50 slots. The slot before eventHead wraps from 0 to
     * 49. Equal head and tail mean the ring is empty.
     */
    private static int[] eventTypes;

    private static int eventHead;

    private static int eventTail;

    private static boolean autoMove;

    public static Unit effectUnit;

    public static boolean cursorMoved;

    private static int busyCount;

    /**
     * Result of the last findPath call. A value of 2 ends input handling for the frame. A value of
     * 1 together with a magnet target makes the unit approach that object instead.
     */
    private static int pathResult;

    /**
     * Horizontal target of the camera glide that runs while animating. -1 turns the glide off.
     */
    private static int camX;

    private static int camY;

    /**
     * While true, updateGame moves blankEntity toward camX/camY each frame. It is cleared once a
     * frame no longer changes the entity's whole-pixel position.
     */
    private static boolean animating;

    static boolean cameraCentered;

    private static int dialogIndex;

    private static int dialogLine;

    private static int dialogTarget;

    static int endPhase;

    static int gameState3;

    private static int nextScreen;

    private static int campaignStage;

    private static boolean hasReceipt;

    private static boolean[] unlockedItems;

    private static boolean[] deadFlags;

    private static boolean[] unitAttacked;

    /**
     * Per player, how many maps are cleared. unitStart[p] + unitCounts[p] - 1 is that player's
     * latest map, and the count is capped at unitLimits[p].
     */
    private static int[] unitCounts;

    private static int[] unitLimits;

    private static int[] unitStart;

    private static int currentMap;

    static int currentPlayer;

    static int chapterEndMark;

    private static int exitCode;

    /** Map cursor. */
    private static Unit hero;

    private static Unit blankEntity;

    private static int actionType;

    private static int extraTimer;

    private static boolean bossMode;

    static boolean debugFlag;

    static boolean enemyTurnActive;

    private static boolean canConfirm;

    private static int chargeThreshold;

    static int viewHeight;

    static int hudOffset;

    /**
     * Charge per team. The computer's special action needs at least 6, the player's needs
     * chargeThreshold, and both reset it to 0 after use.
     */
    private static int[] chargeLevels;

    public static int[] chosenIndex;

    public static int activeTeam;

    public static boolean battleReady;

    private static boolean moveLocked;

    public static int activeIndex;

    /**
     * Time spent in the current turn in milliseconds. At 45000 the turn is forced to end and the
     * countdown shows seconds left.
     */
    private static long elapsedMs2;

    private static boolean airAllowed;

    private static boolean needRedraw;

    private static boolean multiplayer;

    public static boolean cameraLocked;

    /**
     * Remaining actions this turn. A heavy unit needs more than 1 before it may use its special,
     * and any attempt at 0 or less plays sound 6 instead.
     */
    private static int actionPoints;

    private static boolean flagB;

    private static boolean attackMode;

    public static boolean autoTarget;

    private static boolean pauseRequested;

    private static Unit buttonA;

    private static int animSteps;

    private static int hintTimer;

    private static int alertTimer;

    private static int pendingTarget;

    private static boolean bossAlerted;

    private static int cursorX2;

    private static boolean messageShown;

    private static Unit aiUnit;

    public static Unit dragUnit;

    private static int selectedIndex2;

    /**
     * playerUnits indices of the allies of the active unit that lack flag 512. It is rebuilt each
     * time the computer picks a unit.
     */
    private static int[] candidateIndices;

    private static int candidateCount;

    private static boolean confirmPending;

    private static boolean fastForward;

    private static boolean hasItemA;

    private static boolean hasItemB;

    /**
     * Position of an unlinked object that a heavy computer unit heads toward. -1 in magnetX means
     * there is no such target this turn.
     */
    private static int magnetX;

    private static int magnetY;

    /**
     * Row of attackTable that a unit with stats[4] == 3 follows next. It advances only after a
     * path to that row's point succeeds.
     */
    private static int chainIndex;

    private static boolean moveCancelled;

    private static int fallbackIndex;

    /**
     * Set after the first leg of a two-leg computer move, so later frames path straight to the
     * target.
     */
    private static boolean attackDone;

    /**
     * Per-tile flags. updateGame sets bit 4 under units after a move and calls clearTileFlag under
     * the moving unit and heavy allies just before pathing.
     */
    static byte[] tileFlags;

    static int mapWidth;

    static int mapHeight;

    static int mapHeight2;

    private static String[] labels;

    private static byte[] dialogBytes;

    private static int currentLevelId;

    private static int menuCode;

    private static boolean hasSaveGame;

    static boolean busy;

    private static int lastAction;

    static boolean canRetreat;

    private static int caseState;

    private static boolean canReturn;

    private static boolean saveRequested;

    private static int localPlayer;

    private static boolean screenCaptured;

    static boolean autoSelectOn;

    static boolean btConnected;

    static boolean gameRunning;

    private static int aiStep;

    private static boolean pendingRefresh;

    private static int savedPhase;

    private static int[] menuValues;

    static int currentScene;

    private static boolean halted;

    static Unit[] allEntities;

    static int enemyCount;

    static Unit[] allObjects;

    /**
     * Bits for keys held down this frame. firedFrames holds the bits newly triggered, and branches
     * test one or the other by mask.
     */
    private static int keyHeldMask;

    private static int firedFrames;

    /**
     * Graphics of the image that the end-of-level capture reads two rows at a time.
     */
    private static Graphics clipGraphics = null;

    /**
     * Needs activeUnit, hero and buttonA to be set whenever the input and in-level paths run,
     * because they are used without null checks. In mode two, while the link waits and the state
     * is not 11, only the menu check runs. Any break out of the labelled input block still lets
     * particles, the state switch, the camera and the menu check run.
     */
    private static void updateGame() {
        halted = false;
        // pauseDepth stops at -1 and is zero for exactly one frame. Starting from 2, it goes 1,
        // then 0 (the menu check at the end fires), then -1 and stays there.
        if (pauseDepth >= 0) {
            pauseDepth--;
        }
        // Because the test comes before the subtraction, endPhase can drop below zero by up to
        // frameDelta once and then stops changing.
        if (endPhase >= 0) {
            endPhase -= frameDelta;
        }
        if (isModeTwo()) {
            // While the remote side is still being waited for, nothing else is updated, but a
            // fired 0x10000 bit or pauseDepth reaching zero can still open the menu.
            if (engine.waiting && gameState3 != 11) {
                if ((firedFrames & 0x10000) != 0 || pauseDepth == 0) {
                    tryOpenMenu();
                }
                return;
            }
        }
        // apply the flags queued for units during the last frame
        for (int slot = 0; slot < Unit.pendingCount; slot++) {
            Unit unit = Unit.pendingUnits[slot];
            // Only when flag 4 is newly turned on does the unit get placed again, using stats[19]
            // for type 14 and stats[5] otherwise.
            if (!unit.hasFlag(4) && (Unit.pendingFlags[slot] & 4) != 0) {
                unit.placeAt(unit.x, unit.y, unit.type == 14 ? unit.stats[19] : unit.stats[5]);
            }
            // Bits 0x700000 are masked off here because the three checks below handle them instead
            // of storing them on the unit.
            unit.applyFlags(Unit.pendingFlags[slot] & ~0x700000);
            // These type 16 units clear layer 0 on their own tile and on the one above it. 4096 is
            // 16 pixels in fixed point, which is one row: y 0x5000 is row 5, and 0x4000 is row 4.
            if (unit.type == 16 && (unit.stats[1] >= 12 && unit.stats[1] <= 16 || unit.stats[1] == 34)) {
                int upperTile = clampTileIndex(unit.x, unit.y - 4096);
                setCellLayer(clampTileIndex(unit.x, unit.y), 0);
                setCellLayer(upperTile, 0);
            }
            if ((Unit.pendingFlags[slot] & 0x400000) != 0) {
                unit.refresh();
            }
            if ((Unit.pendingFlags[slot] & 0x800000) != 0) {
                unit.state = 7;
            }
            // Bit 0x100000 sets state 1 for type 16 units with stats[1] of 8 or 0, and state 2 for
            // every other unit, then clears the tile flag under it.
            if ((Unit.pendingFlags[slot] & 0x100000) != 0) {
                if (unit.type == 16 && (unit.stats[1] == 8 || unit.stats[1] == 0)) {
                    unit.state = 1;
                } else {
                    unit.state = 2;
                }
                clearTileFlag(clampTileIndex(unit.x, unit.y));
            }
            Unit.pendingFlags[slot] = 0;
        }
        Unit.pendingCount = 0;
        input: {
            // Input is read only in state 0 or replay state 110. It also needs one of these: no
            // pending state, not the enemy turn, a running turn outside the mode-two difficulty
            // check, or an empty event ring.
            if ((gameState3 == 0 || gameState3 == 110) && (!hasPendingState() || !enemyTurnActive
                    || (!isModeTwo() || !checkDifficulty()) && gameState2 == 1 && gameRunning
                    || eventHead == eventTail)) {
                // Any key in mask 0xdffff during a player turn reopens the turn (battleReady
                // false) if the unit still has steps left (stats[7] above activeIndex) and nothing
                // is busy or pending. It also ends the alert timer unless pendingTarget is 6.
                if (autoTarget && (keyHeldMask & 0xdffff) != 0) {
                    if (!cameraLocked && !moveLocked && activeUnit.stats[7] - activeIndex > 0 && !hasPendingState()
                            && busyCount == 0) {
                        battleReady = false;
                    }
                    if (pendingTarget != 6) {
                        alertTimer = -1;
                    }
                }
                if (activeUnit != null && alertTimer <= 0) {
                    activeUnit.clearFlag(16384);
                }
                // Bit 0x8000 during a player turn: if flagB and gameRunning are both false it
                // opens scene 16 in state 6. Otherwise it sets bossMode, and in a running turn it
                // empties the event ring and resets the computer's step.
                if (gameState3 != 110 && autoTarget && airAllowed && (firedFrames & 0x8000) != 0
                        && (!enemyTurnActive || gameRunning) && currentScene != 57
                        && (isModeTwo() && !checkDifficulty() || !isModeTwo())) {
                    if (!flagB && !gameRunning) {
                        pushScene(16);
                        setGameState(6);
                        break input;
                    }
                    bossMode = true;
                    if (debugFlag && currentLevelId == 852) {
                        dialogBytes = null;
                        currentLevelId = -1;
                    }
                    if (gameState2 == 1 && gameRunning) {
                        // Setting the tail equal to the head discards every queued event at once.
                        eventTail = eventHead;
                        alertPending = false;
                        pendingResult = false;
                        aiStep = 0;
                    }
                }
                // In replay state 110, bits 0x4020 close the replay when canConfirm allows it, and
                // bits 0xd04 refresh the overlay. Either one ends input handling for this frame.
                if (gameState3 == 110) {
                    if ((firedFrames & 0x4020) != 0) {
                        if (canConfirm) {
                            dialogOpen = true;
                            resetInput(3);
                        }
                        break input;
                    }
                    if ((firedFrames & 0xd04) != 0) {
                        updateOverlay();
                        break input;
                    }
                }
                // In replay, a fired 0x8000 away from map unitStart[3] skips to the end by calling
                // stepReplay until gameState3 leaves 110. That loop relies on stepReplay changing
                // the state.
                if (gameState3 == 110 && currentMap != unitStart[3] && (firedFrames & 0x8000) != 0) {
                    if (canConfirm) {
                        resetInput(3);
                        while (gameState3 == 110) {
                            dialogOpen = true;
                            stepReplay();
                        }
                        if (initialized) {
                            showMainMenu();
                            levelIndex = 6;
                        }
                        endLevel();
                    }
                } else {
                    // Gives the once-per-turn warning: it sets flag 16384 and plays a sound chosen
                    // by the team's chosenIndex. pauseRequested keeps it from repeating until that
                    // flag is cleared somewhere else.
                    if (!pauseRequested && elapsedMs2 > 0L && !flagB && gameState3 != 110
                            && (!isModeTwo() || !checkDifficulty()) && autoTarget && airAllowed && !cameraLocked
                            && !animating) {
                        activeUnit.setFlag(16384);
                        if (hasPendingState()) {
                            startSound(100, 77 + chosenIndex[activeTeam], 0, chosenIndex[activeTeam] == 0 ? 1 : 4, 1,
                                    172);
                        } else {
                            startSound(100, 5, 0, 2, 1, 172);
                        }
                        pendingResult = false;
                        messageShown = true;
                        pauseRequested = true;
                    }
                    if (gameState2 == 1 && gameRunning && eventHead == eventTail) {
                        battleReady = !runTurn();
                    } else if (!battleReady && elapsedMs2 < 45000L && (activeUnit == null || activeUnit.stats[8] > 0)) {
                        if (isModeTwo() && autoSelectOn) {
                            updateElapsedTimer();
                            battleReady = !runTurn();
                        } else {
                            updateElapsedTimer();
                            if (!autoTarget) {
                                // computer-controlled turn
                                if (eventHead == eventTail) {
                                    // If a target is known and lies within 51200 (200 px) across
                                    // and 65280 (255 px) down, the camera centres on the midpoint
                                    // once. Example: x 10240 and 30720 give midX 10240 + (20480 >>
                                    // 1) = 20480, which is 80 px.
                                    if (!cameraCentered && dragUnit != null
                                            && (activeUnit.x - dragUnit.x >= 0 ? activeUnit.x - dragUnit.x
                                                    : -(activeUnit.x - dragUnit.x)) < 51200
                                            && (activeUnit.y - dragUnit.y >= 0 ? activeUnit.y - dragUnit.y
                                                    : -(activeUnit.y - dragUnit.y)) < 65280) {
                                        int midX = activeUnit.x + (dragUnit.x - activeUnit.x >> 1);
                                        int midY = activeUnit.y + (dragUnit.y - activeUnit.y >> 1);
                                        scrollTo(midX, midY, true, false);
                                        cameraCentered = true;
                                    } else if (mode == 2) {
                                        magnetX = -1;
                                        moveCancelled = false;
                                        if (attackMode) {
                                            confirmPending = true;
                                        }
                                        if (!animating && eventTail == eventHead) {
                                            // Collects the allies that can be targeted. Later code
                                            // reads candidateIndices[0] directly, so at least one
                                            // ally must qualify whenever that path runs.
                                            candidateCount = 0;
                                            for (int index = 0; index < playerUnitCount; index++) {
                                                if (activeUnit.isAllyOf(playerUnits[index]) && !playerUnits[index].hasFlag(512)) {
                                                    candidateIndices[candidateCount++] = index;
                                                }
                                            }
                                            // With debugFlag every unit is tried starting from
                                            // index 0. Otherwise only one attempt is made,
                                            // starting at lastUnitIndex and wrapping past
                                            // playerUnitCount to 0.
                                            int unitIndex = debugFlag ? 0 : lastUnitIndex;
                                            int firstAttacker = -1;
                                            aiUnit = null;
                                            dragUnit = null;
                                            Unit chosen;
                                            if (unitIndex >= 0) {
                                                int tried = 0;
                                                while (true) {
                                                    search: {
                                                        // When the attempt budget runs out, the search block
                                                        // ends without a choice and the fallback checks
                                                        // below decide.
                                                        if (tried < (debugFlag ? playerUnitCount : 1)) {
                                                            if (!canAct(playerUnits[unitIndex])) {
                                                                unitIndex++;
                                                                if (unitIndex >= playerUnitCount) {
                                                                    unitIndex = 0;
                                                                }
                                                                tried++;
                                                                continue;
                                                            }
                                                            if (!debugFlag) {
                                                                // A busy unit stops the search for this frame with
                                                                // no unit chosen.
                                                                if (playerUnits[unitIndex].isBusy()) {
                                                                    chosen = null;
                                                                    break;
                                                                }
                                                                // Units with stats[4] == 1 look for an attack target
                                                                // first. The first such unit seen is kept in
                                                                // firstAttacker in case nothing better turns up.
                                                                if (playerUnits[unitIndex].stats[4] == 1) {
                                                                    int attackTarget = findAttackTarget(playerUnits[unitIndex]);
                                                                    if (firstAttacker < 0) {
                                                                        firstAttacker = unitIndex;
                                                                    }
                                                                    if (attackTarget >= 0) {
                                                                        selectTarget(attackTarget);
                                                                        lastUnitIndex = unitIndex;
                                                                        aiUnit = playerUnits[unitIndex];
                                                                        break search;
                                                                    }
                                                                }
                                                                // Other units look for a move target. If none is
                                                                // found and no unit is held yet, this unit is held
                                                                // anyway, aimed at the first candidate ally.
                                                                if (playerUnits[unitIndex].stats[4] != 1) {
                                                                    int moveTarget;
                                                                    if ((moveTarget = findMoveTarget(playerUnits[unitIndex])) >= 0) {
                                                                        lastUnitIndex = unitIndex;
                                                                        aiUnit = playerUnits[unitIndex];
                                                                        selectTarget(moveTarget);
                                                                        break search;
                                                                    }
                                                                    if (aiUnit == null) {
                                                                        aiUnit = playerUnits[unitIndex];
                                                                        selectedIndex2 = candidateIndices[0];
                                                                        dragUnit = playerUnits[selectedIndex2];
                                                                    }
                                                                }
                                                                unitIndex++;
                                                                if (unitIndex >= playerUnitCount) {
                                                                    unitIndex = 0;
                                                                }
                                                                tried++;
                                                                continue;
                                                            }
                                                            // In debug mode the unit is taken as it is and aimed
                                                            // at the first candidate. If it stands at or below
                                                            // pixel row mapHeight2, a move is queued to
                                                            // (mapHeight2 - 8) << 8, which is 8 pixels above
                                                            // that line.
                                                            aiUnit = playerUnits[unitIndex];
                                                            selectedIndex2 = candidateIndices[0];
                                                            dragUnit = playerUnits[selectedIndex2];
                                                            if (aiUnit.y >> 8 >= mapHeight2 && eventTail == eventHead) {
                                                                enqueue(3, aiUnit, aiUnit.x, mapHeight2 - 8 << 8, 0, aiUnit.stats[12]);
                                                            }
                                                        }
                                                    }
                                                    // An active fallbackIndex entity overrides the
                                                    // chosen target and turns attackMode off.
                                                    if (fallbackIndex >= 0 && allEntities[indexOfEntity(fallbackIndex)].isActive()) {
                                                        selectedIndex2 = fallbackIndex;
                                                        dragUnit = allEntities[indexOfEntity(fallbackIndex)];
                                                        attackMode = false;
                                                    }
                                                    // When no unit was chosen, the first unit that had
                                                    // stats[4] == 1 acts instead, and lastUnitIndex now
                                                    // points at it.
                                                    if (aiUnit == null && firstAttacker >= 0) {
                                                        lastUnitIndex = firstAttacker;
                                                        selectedIndex2 = firstAttacker;
                                                        aiUnit = playerUnits[selectedIndex2];
                                                    }
                                                    chosen = aiUnit;
                                                    break;
                                                }
                                            } else {
                                                chosen = null;
                                            }
                                            aiUnit = chosen;
                                            // Units with stats[4] == 3 follow attackTable. << 8 >>
                                            // 8 keeps the low 24 bits as a signed value, which is
                                            // divided into a column and a row: 320 becomes column
                                            // 10.
                                            if (chosen != null && aiUnit.stats[4] == 3) {
                                                clearTileFlag(clampTileIndex(aiUnit.x, aiUnit.y));
                                                if (attackTable[chainIndex][2] == 4) {
                                                    findPath(aiUnit, (attackTable[chainIndex][0] << 8 >> 8) / 32,
                                                            (attackTable[chainIndex][1] << 8 >> 8) / 16, true, 0, true);
                                                    // On pathResult 2 the frame ends before chainIndex
                                                    // grows, so the same table row is tried again next
                                                    // frame.
                                                    if (pathResult == 2) {
                                                        break input;
                                                    }
                                                    chainIndex++;
                                                }
                                                if (eventTail != eventHead) {
                                                    activeUnit.finishAction();
                                                }
                                                tileFlags[clampTileIndex(aiUnit.x, aiUnit.y)] |= 4;
                                                setMode(1);
                                            } else if (eventTail == eventHead) {
                                                if (aiUnit == null) {
                                                    battleReady = !runTurn();
                                                } else {
                                                    // Special action for the computer: it needs charge
                                                    // of 6 or more, attackMode, random(7, 100) below 50,
                                                    // a unit that is not busy, and action points left.
                                                    if (chargeLevels[activeTeam] >= 6 && attackMode && random(7, 100) < 50
                                                            && !aiUnit.isBusy() && actionPoints > 0) {
                                                        // An off-screen unit first gets the camera, and the
                                                        // action waits for a later frame. cameraCentered
                                                        // stops this from repeating.
                                                        if (!cameraCentered && !battleReady
                                                                && !isVisible(activeUnit.x, activeUnit.y, 48)) {
                                                            focusOn(activeUnit);
                                                            cameraCentered = true;
                                                            break input;
                                                        }
                                                        Unit adjacent;
                                                        if ((adjacent = activeUnit.findAdjacent()) != null) {
                                                            int roll;
                                                            // Picks actionType from the roll. Below 80 the
                                                            // result is 0. With both items, 95 gives 15, then 5,
                                                            // so 3. With both items, 85 gives 5, which is below
                                                            // 10, so 2.
                                                            if ((roll = random(8, 100)) >= 80 && (hasItemB || hasItemA)) {
                                                                roll -= 80;
                                                                if (roll >= 10 && hasItemA || !hasItemB) {
                                                                    roll -= 10;
                                                                    if (roll < 10) {
                                                                        actionType = 3;
                                                                    }
                                                                } else {
                                                                    actionType = 2;
                                                                }
                                                            } else {
                                                                actionType = 0;
                                                            }
                                                            useSpecial(activeTeam, actionType, adjacent.x, adjacent.y);
                                                            // Charge is spent in full, and the sound id is 592
                                                            // plus the action type.
                                                            chargeLevels[activeTeam] = 0;
                                                            startSound(100, 592 + actionType, 0, 1, 1, 172);
                                                            battleReady = !tickFrame();
                                                            break input;
                                                        }
                                                    }
                                                    // No target means the camera shows the unit and its
                                                    // turn ends.
                                                    if (dragUnit == null) {
                                                        focusOn(aiUnit);
                                                        battleReady = !runTurn();
                                                    } else {
                                                        // Remembers the target and frames both units. If
                                                        // they are too far apart for the midpoint, it
                                                        // centres them only when both are visible, and
                                                        // otherwise follows the active unit until it is on
                                                        // screen.
                                                        selectUnit(aiUnit);
                                                        lastTarget = dragUnit;
                                                        if (!cameraCentered && (activeUnit.x - dragUnit.x >= 0 ? activeUnit.x - dragUnit.x
                                                                : -(activeUnit.x - dragUnit.x)) < 51200 && (activeUnit.y - dragUnit.y >= 0
                                                                ? activeUnit.y - dragUnit.y : -(activeUnit.y - dragUnit.y)) < 65280) {
                                                            int midX = activeUnit.x + (dragUnit.x - activeUnit.x >> 1);
                                                            int midY = activeUnit.y + (dragUnit.y - activeUnit.y >> 1);
                                                            scrollTo(midX, midY, true, false);
                                                            cameraCentered = true;
                                                        } else {
                                                            if (isVisible(activeUnit.x, activeUnit.y, 0) && isVisible(dragUnit.x, dragUnit.y, 0)) {
                                                                int midX = activeUnit.x + (dragUnit.x - activeUnit.x >> 1);
                                                                int midY = activeUnit.y + (dragUnit.y - activeUnit.y >> 1);
                                                                scrollTo(midX, midY, true, false);
                                                            } else {
                                                                focusOn(activeUnit);
                                                                if (!isVisible(activeUnit.x, activeUnit.y, 0)) {
                                                                    break input;
                                                                }
                                                            }
                                                            // The angle from angleTo is scaled by 360/256, so 64
                                                            // gives 90 degrees, and then shifted into
                                                            // cameraPixelX, giving 23040.
                                                            cameraPixelX = (heading = angleTo(dragUnit.x - aiUnit.centerX(),
                                                                    dragUnit.y - aiUnit.centerY()) * 360 >> 8) << 8;
                                                            int targetX = dragUnit.x;
                                                            int targetY = dragUnit.y;
                                                            fastForward = false;
                                                            // The cost table must be chosen before setMode(2),
                                                            // because heavy units use their own per-tile costs.
                                                            activeMoveCosts = activeUnit.isHeavy() ? heavyMoveCosts : moveCosts;
                                                            setMode(2);
                                                            // On difficulty 2 or more, a unit with support heads
                                                            // for a heavy ally within 80. The loop does not stop
                                                            // early, so the last match wins.
                                                            if (difficulty >= 2 && aiUnit.hasSupport()) {
                                                                for (int index = 0; index < candidateCount; index++) {
                                                                    Unit ally;
                                                                    if ((ally = playerUnits[candidateIndices[index]]).isHeavy()
                                                                            && distance(ally.x, ally.y, aiUnit.x, aiUnit.y) < 80) {
                                                                        targetX = ally.x;
                                                                        targetY = ally.y;
                                                                        fastForward = true;
                                                                    }
                                                                }
                                                            }
                                                            // Without a heavy ally, an active entity from
                                                            // allyTable within 240 becomes the goal instead,
                                                            // again with the last match winning.
                                                            if (difficulty >= 2 && !fastForward) {
                                                                for (int index = 0; index < allyCount; index++) {
                                                                    Unit entity;
                                                                    if ((entity = allEntities[indexOfEntity(allyTable[index][2])]).isActive()
                                                                            && distance(entity.x, entity.y, aiUnit.x, aiUnit.y) < 240) {
                                                                        targetX = entity.x;
                                                                        targetY = entity.y;
                                                                        fastForward = true;
                                                                    }
                                                                }
                                                            }
                                                            // Heavy units on any difficulty above 0 take the
                                                            // nearest available, unlinked object within 240.
                                                            // nearest starts at 9999999 so the first match
                                                            // always counts, and magnetX records the choice.
                                                            if (difficulty != 0 && aiUnit.isHeavy()) {
                                                                int nearest = 9999999;
                                                                for (int index = 0; index < enemyCount; index++) {
                                                                    Unit object;
                                                                    int dist;
                                                                    if ((object = allObjects[index]) != null && object.isAvailable()
                                                                            && (dist = distance(object.x, object.y, aiUnit.x, aiUnit.y))
                                                                            < 240 && dist < nearest && object.linked == null) {
                                                                        nearest = dist;
                                                                        magnetX = targetX = object.x;
                                                                        magnetY = targetY = object.y;
                                                                        fastForward = true;
                                                                    }
                                                                }
                                                            }
                                                            // Fires from where it stands when there is no magnet
                                                            // target and it is either linked, or inRange and
                                                            // able to reach the target (not in debug, and not
                                                            // fast-forwarding on difficulty 3).
                                                            if (magnetX < 0 && (aiUnit.linked != null || (!fastForward || difficulty != 3)
                                                                    && !debugFlag && inRange(aiUnit, dragUnit) && aiUnit.canReach(dragUnit))) {
                                                                setMode(1);
                                                                // setMode(1) may leave mode unchanged. In that case,
                                                                // or when a linked unit is out of range, the turn
                                                                // ends.
                                                                if (mode != 1 || aiUnit.linked != null && !inRange(aiUnit, dragUnit)) {
                                                                    battleReady = !runTurn();
                                                                }
                                                            } else {
                                                                // Tile flags under the moving unit and every heavy
                                                                // ally are cleared before pathing, then set again to
                                                                // bit 4 once the paths are queued.
                                                                clearTileFlag(clampTileIndex(activeUnit.x, activeUnit.y));
                                                                for (int index = 0; index < candidateCount; index++) {
                                                                    Unit ally;
                                                                    if ((ally = playerUnits[candidateIndices[index]]).isHeavy()) {
                                                                        clearTileFlag(clampTileIndex(ally.x, ally.y));
                                                                    }
                                                                }
                                                                // Debug units walk straight up by stats[7] rows,
                                                                // clamped to row 0. If that overshoots, an immediate
                                                                // move to y -8192 (-32 px) is queued.
                                                                if (debugFlag) {
                                                                    int unitY = aiUnit.y;
                                                                    int row = (unitY >> 8) / 16 - aiUnit.stats[7];
                                                                    findPath(aiUnit, (aiUnit.x >> 8) / 32, row < 0 ? 0 : row, true, 0,
                                                                            true);
                                                                    if (pathResult == 2) {
                                                                        break input;
                                                                    }
                                                                    if (row < 0) {
                                                                        enqueueImmediate(3, aiUnit, aiUnit.x, -8192, 0, aiUnit.stats[12]);
                                                                    }
                                                                } else if (aiUnit.linked == null) {
                                                                    // Moves in two legs: first toward the goal (ally,
                                                                    // entity or magnet object), then toward the target.
                                                                    // attackDone carries the choice across frames.
                                                                    int goalColumn = (targetX >> 8) / 32;
                                                                    int goalRow = (targetY >> 8) / 16;
                                                                    int targetColumn = (dragUnit.x >> 8) / 32;
                                                                    int targetRow = (dragUnit.y >> 8) / 16;
                                                                    if (!attackDone) {
                                                                        findPath(aiUnit, goalColumn, goalRow, true, 0, true);
                                                                        if (pathResult == 2) {
                                                                            break input;
                                                                        }
                                                                    }
                                                                    // When the first leg reaches a magnet object without
                                                                    // queuing events, the unit approaches that object
                                                                    // and skips the path to the target.
                                                                    if (!attackDone && magnetX >= 0 && eventTail == eventHead && pathResult == 1) {
                                                                        aiUnit.approach(magnetX, magnetY);
                                                                        attackDone = true;
                                                                    } else {
                                                                        attackDone = true;
                                                                        if (eventTail == eventHead) {
                                                                            findPath(aiUnit, targetColumn, targetRow, true, 0, true);
                                                                            if (pathResult == 2) {
                                                                                break input;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                for (int index = 0; index < candidateCount; index++) {
                                                                    Unit ally;
                                                                    if ((ally = playerUnits[candidateIndices[index]]).isHeavy()) {
                                                                        tileFlags[clampTileIndex(ally.x, ally.y)] |= 4;
                                                                    }
                                                                }
                                                                // moveCancelled records whether moves were queued.
                                                                // Mode 1 keeps the action points only in that case.
                                                                moveCancelled = eventTail != eventHead;
                                                                attackMode = false;
                                                                tileFlags[clampTileIndex(activeUnit.x, activeUnit.y)] |= 4;
                                                                activeUnit.finishAction();
                                                                setMode(1);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (mode == 1 && !animating) {
                                        if (confirmPending) {
                                            confirmPending = false;
                                            if (dragUnit == null || aiUnit == null || aiUnit.stats[4] == 3) {
                                                battleReady = !runTurn();
                                                break input;
                                            }
                                            if (!aiUnit.canSee(dragUnit) && (effectUnit == null || (effectUnit.type != 14
                                                    || !aiUnit.isAllyOf(effectUnit))
                                                    && (effectUnit.type != 16 || effectUnit.linked != dragUnit))) {
                                                // An unseen target with moves left sends the unit
                                                // back to mode 2 by direct assignment, without
                                                // calling setMode. With no moves left the turn ends.
                                                if (aiUnit.movePoints() > 0 && aiUnit.linked == null) {
                                                    mode = 2;
                                                    break input;
                                                }
                                                battleReady = !runTurn();
                                                break input;
                                            }
                                        }
                                        hero.flags &= ~0x40000;
                                        cameraPixelX = (heading = angleTo(dragUnit.x - aiUnit.centerX(),
                                                dragUnit.y - aiUnit.centerY()) * 360 >> 8) << 8;
                                        // Queues a shot (event 6 along cameraPixelX) when
                                        // stats[17] is non-zero and the target is reachable or
                                        // covered by the effect unit. Otherwise the frame ticks,
                                        // and action points go to 0 unless a move was queued.
                                        if (aiUnit.stats[17] != 0 && (aiUnit.canReach(dragUnit) || effectUnit != null
                                                && (effectUnit.type == 14 && aiUnit.isAllyOf(effectUnit)
                                                || effectUnit.type == 16 && effectUnit.linked == dragUnit))) {
                                            queueSimple(6, aiUnit, cameraPixelX, 0);
                                        } else {
                                            if (!moveCancelled) {
                                                actionPoints = 0;
                                            }
                                            battleReady = !tickFrame();
                                        }
                                    }
                                }
                            } else if ((eventHead == eventTail || eventTypes[eventTail] == 4) && gameState3 != 110
                                    && (!isModeTwo() || !checkDifficulty())) {
                                // player-controlled turn
                                if (bossMode) {
                                    alertTimer = -1;
                                    battleReady = !runTurn();
                                } else if (!gameRunning && (!hasPendingState() || canStartWave(false))) {
                                    // The player's special action needs enough charge, no alert,
                                    // action points (more than 1 for heavy units), not the enemy
                                    // turn, a unit that is not busy and an empty ring.
                                    if (chargeLevels[activeTeam] >= chargeThreshold && !alertPending
                                            && (actionPoints > 0 && !activeUnit.isHeavy() || activeUnit.isHeavy() && actionPoints > 1)
                                            && !enemyTurnActive && !activeUnit.isBusy() && eventHead == eventTail) {
                                        if (mode != 4) {
                                            if ((firedFrames & 0x448000) != 0) {
                                                // The assignment toggles bossAlerted and the menu
                                                // opens only if the result is true and the press was
                                                // 0x40000 alone. From false, 0x40000 opens scene 57
                                                // in mode 9. Pressing again turns it back to false
                                                // and returns to mode 2.
                                                if (bossAlerted = !bossAlerted && (firedFrames & 0x408000) == 0) {
                                                    if (debugFlag) {
                                                        loadMusic(870);
                                                    }
                                                    // The save happens only when cursorX2 changes to 2,
                                                    // not on every opening.
                                                    if (cursorX2 != 2) {
                                                        cursorX2 = 2;
                                                        saveGame();
                                                    }
                                                    cursorX2 = 2;
                                                    setMode(9);
                                                    if (currentScene != 57) {
                                                        menuValues[52] = chargeLevels[activeTeam] < 6 ? 1 : 0;
                                                        pushScene(57);
                                                    }
                                                    break input;
                                                }
                                                setMode(2);
                                                break input;
                                            }
                                        } else if ((firedFrames & 0x4020) != 0 && hero.kind != 1) {
                                            enqueue(8, activeUnit, hero.x, hero.y, 1, actionType);
                                        }
                                    }
                                    if (airAllowed && gameState3 == 0 && !bossAlerted && mode != 5
                                            && (currentScene != 57 || mode != 2)) {
                                        // When walking, or when aiming with movement keys held,
                                        // the cursor snaps back onto the active unit.
                                        if (gameState3 == 0 && mode == 2 || aimTimer >= 0 && (keyHeldMask & 0x3fde) != 0) {
                                            autoMove = false;
                                            if (hero.x != activeUnit.x || hero.y != activeUnit.y) {
                                                setCameraPosition(activeUnit.x, activeUnit.y);
                                            }
                                        }
                                        // move the map cursor at most once every 120 ms
                                        if (clockMillis - lastTime >= 120L) {
                                            if ((keyHeldMask & 0x3fde) != 0) {
                                                lastTime = clockMillis;
                                            }
                                            // Only the first matching direction counts for each
                                            // step, checked in order: up, down, left, right, then
                                            // the four diagonals.
                                            if ((keyHeldMask & 0x404) != 0) {
                                                cursorY--;
                                            } else if ((keyHeldMask & 0x900) != 0) {
                                                cursorY++;
                                            } else if ((keyHeldMask & 0x1010) != 0) {
                                                cursorX--;
                                            } else if ((keyHeldMask & 0x2040) != 0) {
                                                cursorX++;
                                            } else if ((keyHeldMask & 2) != 0) {
                                                cursorY--;
                                                cursorX--;
                                            } else if ((keyHeldMask & 8) != 0) {
                                                cursorY--;
                                                cursorX++;
                                            } else if ((keyHeldMask & 0x80) != 0) {
                                                cursorY++;
                                                cursorX--;
                                            } else if ((keyHeldMask & 0x200) != 0) {
                                                cursorY++;
                                                cursorX++;
                                            }
                                            if (cursorX < 0) {
                                                cursorX = 0;
                                            }
                                            if (cursorX >= mapWidth) {
                                                cursorX = mapWidth - 1;
                                            }
                                            if (cursorY < 0) {
                                                cursorY = 0;
                                            }
                                            if (cursorY >= mapHeight) {
                                                cursorY = mapHeight - 1;
                                            }
                                            // Puts the cursor at the centre of its cell. Column 3
                                            // gives (3 << 13) + 4096 = 28672, which is 112 px, or
                                            // 3 * 32 + 16. Row 2 gives 10240, which is 40 px, or 2
                                            // * 16 + 8.
                                            hero.x = (cursorX << 13) + 4096;
                                            hero.y = (cursorY << 12) + 2048;
                                        }
                                    }
                                    if (currentScene != 57) {
                                        if (mode == 1) {
                                            // In aiming mode, bit 0x80000 returns to walking if
                                            // the unit has steps left. Up and down move extraTimer
                                            // in steps of 20 within 0..350.
                                            if ((firedFrames & 0x80000) != 0 && activeIndex < activeUnit.stats[7]) {
                                                setCameraPosition(activeUnit.x, activeUnit.y);
                                                setMode(2);
                                                break input;
                                            }
                                            if ((keyHeldMask & 0x404) != 0) {
                                                if ((extraTimer += 20) > 350) {
                                                    extraTimer = 350;
                                                }
                                                break input;
                                            }
                                            if ((keyHeldMask & 0x900) != 0) {
                                                if ((extraTimer -= 20) < 0) {
                                                    extraTimer = 0;
                                                }
                                                break input;
                                            }
                                            // Confirming in aiming mode fires along cameraPixelX,
                                            // and only when the ring is empty.
                                            if ((firedFrames & 0x4020) != 0 && eventHead == eventTail && autoTarget) {
                                                queueSimple(6, activeUnit, cameraPixelX, 0);
                                                flagB = true;
                                                break input;
                                            }
                                        } else if (airAllowed && (firedFrames & 0x80000) != 0) {
                                            if (actionPoints <= 0) {
                                                startSound(100, 6, 0, 1, 1, 172);
                                                break input;
                                            }
                                            setMode(1);
                                            break input;
                                        }
                                        // Bit 1 switches between mode 0 and walking, with the
                                        // camera set back on the active unit. In mode 4, bit
                                        // 0x40000 returns to walking.
                                        if (mode == 0) {
                                            if ((firedFrames & 1) != 0) {
                                                setCameraPosition(activeUnit.x, activeUnit.y);
                                                setMode(2);
                                                break input;
                                            }
                                        } else if (eventHead == eventTail) {
                                            if ((firedFrames & 1) != 0) {
                                                setCameraPosition(activeUnit.x, activeUnit.y);
                                                setMode(0);
                                                hero.flags &= ~0x40000;
                                                break input;
                                            }
                                            if (mode == 4 && (firedFrames & 0x40000) != 0) {
                                                setCameraPosition(activeUnit.x, activeUnit.y);
                                                setMode(2);
                                                break input;
                                            }
                                        }
                                        // Turning adds or removes stepScale() and wraps at 92160,
                                        // which is 360 << 8. For example 91900 + 512 = 92412 wraps
                                        // to 252, so heading is 0.
                                        if (mode == 1) {
                                            if ((keyHeldMask & 0x2040) != 0) {
                                                flagB = true;
                                                if ((cameraPixelX += stepScale()) >= 92160) {
                                                    cameraPixelX -= 92160;
                                                }
                                                heading = cameraPixelX >> 8;
                                            } else if ((keyHeldMask & 0x1010) != 0) {
                                                flagB = true;
                                                if ((cameraPixelX -= stepScale()) < 0) {
                                                    cameraPixelX += 92160;
                                                }
                                                heading = cameraPixelX >> 8;
                                            } else {
                                                clipMaxX = 0;
                                            }
                                        }
                                        int previousEvent;
                                        if ((previousEvent = eventHead - 1) < 0) {
                                            previousEvent = 49;
                                        }
                                        // Walking is read in mode 2, or while the newest queued
                                        // event is a type 4 from direct control and no pending
                                        // state exists.
                                        if (mode == 2 || eventHead != eventTail && autoTarget && eventTypes[previousEvent] == 4
                                                && aimTimer >= 0 && !autoMove && !hasPendingState()) {
                                            if ((firedFrames & 0x44020) != 0) {
                                                if (actionPoints <= 0) {
                                                    startSound(100, 6, 0, 1, 1, 172);
                                                } else if ((firedFrames & 0x4020) != 0) {
                                                    setMode(1);
                                                }
                                            } else {
                                                int unitColumn = (activeUnit.x >> 8) / 32;
                                                int unitRow = (activeUnit.y >> 8) / 16;
                                                int targetColumn = (hero.x >> 8) / 32;
                                                int targetRow = (hero.y >> 8) / 16;
                                                // Only a step to one of the eight neighbouring tiles
                                                // is taken, and only while stats[7] is above
                                                // activeIndex.
                                                if ((targetColumn != unitColumn || targetRow != unitRow)
                                                        && (targetColumn - unitColumn >= 0 ? targetColumn - unitColumn
                                                                : -(targetColumn - unitColumn)) <= 1
                                                        && (targetRow - unitRow >= 0 ? targetRow - unitRow : -(targetRow - unitRow)) <= 1
                                                        && activeUnit.stats[7] > activeIndex) {
                                                    // Heavy units with a newly fired direction try
                                                    // approach first and walk only if that fails, as
                                                    // long as the unit is not already moving.
                                                    if (((firedFrames & 0x3fde) == 0 || !activeUnit.isHeavy()
                                                            || !activeUnit.isBlockedAt(targetColumn, targetRow, false)
                                                            && !activeUnit.approach(hero.x, hero.y))
                                                            && !activeUnit.moving) {
                                                        // A blocked diagonal slides along one axis instead:
                                                        // first the row, then the column, then a one-tile
                                                        // step chosen from the held keys.
                                                        if (!isMovable(activeUnit, unitColumn, unitRow, targetColumn, targetRow)) {
                                                            if (isMovable(activeUnit, unitColumn, unitRow, unitColumn, targetRow)
                                                                    && targetRow != unitRow) {
                                                                targetColumn = unitColumn;
                                                            } else if (isMovable(activeUnit, unitColumn, unitRow, targetColumn, unitRow)
                                                                    && targetColumn != unitColumn) {
                                                                targetRow = unitRow;
                                                            } else if ((keyHeldMask & 0x3454) != 0
                                                                    && isMovable(activeUnit, unitColumn, unitRow, targetColumn, unitRow - 1)) {
                                                                targetRow = unitRow - 1;
                                                            } else if ((keyHeldMask & 0x3950) != 0
                                                                    && isMovable(activeUnit, unitColumn, unitRow, targetColumn, unitRow + 1)) {
                                                                targetRow = unitRow + 1;
                                                            } else if ((keyHeldMask & 0x1d14) != 0
                                                                    && isMovable(activeUnit, unitColumn, unitRow, unitColumn - 1, targetRow)) {
                                                                targetColumn = unitColumn - 1;
                                                            } else if ((keyHeldMask & 0x2d44) != 0
                                                                    && isMovable(activeUnit, unitColumn, unitRow, unitColumn + 1, targetRow)) {
                                                                targetColumn = unitColumn + 1;
                                                            }
                                                        }
                                                        // A legal step queues the move and moves the map
                                                        // position. Otherwise the position snaps back to the
                                                        // unit's own tile.
                                                        if (isMovable(activeUnit, unitColumn, unitRow, targetColumn, targetRow)) {
                                                            if (aimTimer >= 0 && !autoMove) {
                                                                cursorMoved = true;
                                                            }
                                                            activeUnit.clearFlag(65536);
                                                            queueMove(2, activeUnit, targetColumn, targetRow, 0, activeUnit.stats[12]);
                                                            setMapPosition(targetColumn, targetRow);
                                                            flagB = true;
                                                        } else {
                                                            setMapPosition(unitColumn, unitRow);
                                                        }
                                                        updateCamera(activeUnit);
                                                    }
                                                } else {
                                                    updateCamera(activeUnit);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when the turn is ready, 45 seconds have passed or the unit has
                        // no stats[8] left. It ticks the frame while events or a running turn
                        // still need it, and otherwise ends the turn.
                        bossAlerted = false;
                        updateElapsedTimer();
                        battleReady = !moveLocked && elapsedMs2 < 45000L && (gameState2 != 1 || !gameRunning
                                || eventTail != eventHead) ? !tickFrame() : !runTurn();
                    }
                }
            }
        }
        // Each particle adds its dx and dy, then wraps into a 240 by 295 area. The loops handle
        // any overshoot: x -5 becomes 235.
        if (particlesActive && gameState3 != 1) {
            short[] particleData = particles;
            int offset = 0;
            for (int particle = 0; particle < 80; particle++) {
                particleData[offset] += particleData[offset + 2];
                particleData[offset + 1] += particleData[offset + 3];
                int px = particleData[offset];
                int py = particleData[offset + 1];
                for (; px < 0; px += 240) {}
                for (; px >= 240; px -= 240) {}
                for (; py < 0; py += 295) {}
                for (; py >= 295; py -= 295) {}
                particleData[offset] = (short) px;
                particleData[offset + 1] = (short) py;
                offset += 5;
            }
        }
        switch (gameState3) {
            case 110:
                // There is no break, so replay frames also run the state 0 logic below.
                stepReplay();
            case 0:
                if (busy) {
                    if (gameState3 == 0) {
                        // menuCode is 12 for a single-player win, for the host when localPlayer is
                        // 0, and for the guest when localPlayer is 1. Otherwise it is 13.
                        if (hasSaveGame) {
                            if (isModeTwo()) {
                                if ((!engine.isHost || localPlayer != 0) && (engine.isHost || localPlayer != 1)) {
                                    menuCode = 13;
                                } else {
                                    menuCode = 12;
                                }
                            } else {
                                menuCode = 12;
                            }
                        } else {
                            menuCode = 13;
                        }
                        // blend the current screen into the background image, two rows at a time
                        if (!paused2 && clipMinY == 0 && !screenCaptured) {
                            try {
                                clipGraphics.setClip(0, 0, 240, 320);
                                graphics.setClip(0, 0, 240, 320);
                                // 480 ints hold two rows of 240 pixels, read and written in ARGB
                                // 8888 format.
                                int[] rowPixels = new int[480];
                                boolean useInverted = hasSaveGame && gameState2 == 0
                                        || gameState2 != 0 && localPlayer >= 0 && chosenIndex[localPlayer] == 1;
                                for (int row = 0; row < 320; row += 2) {
                                    DirectGraphics source = DirectUtils.getDirectGraphics(clipGraphics);
                                    DirectGraphics target = DirectUtils.getDirectGraphics(graphics);
                                    source.getPixels(rowPixels, 0, 240, 0, row, 240, 2, 8888);
                                    int idx = 0;
                                    for (int line = 0; line < 2; line++) {
                                        // The first pixel of each row is blended with its own
                                        // original value eight times. Every later pixel is blended
                                        // with the already-blended pixel to its left, so the
                                        // effect runs along the row.
                                        int firstPixel = rowPixels[idx];
                                        for (int pass = 0; pass < 8; pass++) {
                                            rowPixels[idx] = blendColor(firstPixel, rowPixels[idx], useInverted);
                                        }
                                        idx++;
                                        for (int column = 1; column < 240; column++) {
                                            rowPixels[idx] = blendColor(rowPixels[idx], rowPixels[idx - 1], useInverted);
                                            idx++;
                                        }
                                    }
                                    target.drawPixels(rowPixels, false, 0, 240, 0, row, 240, 2, 0, 8888);
                                }
                                screenCaptured = true;
                            } catch (Exception ex) {
                                screenCaptured = false;
                            }
                        }
                        if (!paused2 && clipMinY <= 0 && screenCaptured) {
                            setGameState(4);
                            nextScreen = -1;
                            setGameState2(11);
                            // Frees the level's sprites before the result screen. Slots 50 and 59
                            // and slots 0 to 10 except slot 3 are kept.
                            for (int slot = 11; slot < 128; slot++) {
                                if (slot != 50 && slot != 59 && sprites[slot] != null) {
                                    sprites[slot].dispose();
                                    sprites[slot] = null;
                                }
                            }
                            if (sprites[3] != null) {
                                sprites[3].dispose();
                                sprites[3] = null;
                            }
                            System.gc();
                            if (hasSaveGame && !hasPendingState()) {
                                hasReceipt = false;
                                menuValues[99] = 0;
                                if (campaignStage != 2) {
                                    // Clearing a player's latest map unlocks the next one. Four
                                    // cleared maps for player 0 unlock item 1 and show its title
                                    // once.
                                    if (currentPlayer != 3
                                            && currentMap == unitStart[currentPlayer] + unitCounts[currentPlayer] - 1) {
                                        unitCounts[currentPlayer]++;
                                    }
                                    if (unitCounts[0] >= 4) {
                                        if (!unlockedItems[1]) {
                                            menuValues[99] = 1;
                                            pushTitle(130, 0, 136, 1);
                                        }
                                        unlockedItems[1] = true;
                                    }
                                    // Going past the limit clamps the count and marks the player
                                    // done. If all three flags become set here for the first time
                                    // and the player has not been attacked, caseState is 12.
                                    // Otherwise it is 25.
                                    if (unitCounts[currentPlayer] > unitLimits[currentPlayer]) {
                                        boolean wasAllCleared = deadFlags[0] && deadFlags[1] && deadFlags[2];
                                        unitCounts[currentPlayer] = unitLimits[currentPlayer];
                                        deadFlags[currentPlayer] = true;
                                        if (deadFlags[0] && deadFlags[1]) {
                                            if (!unlockedItems[2]) {
                                                menuValues[99] = 1;
                                                pushTitle(131, 0, 138, 1);
                                            }
                                            unlockedItems[2] = true;
                                        }
                                        if (!wasAllCleared && deadFlags[0] && deadFlags[1] && deadFlags[2]
                                                && !unitAttacked[currentPlayer]) {
                                            caseState = 12;
                                        } else {
                                            caseState = 25;
                                        }
                                    }
                                }
                                saveGame();
                            }
                            triggerAction(menuCode);
                            // Scene 63 plays once per player, on that player's final map in
                            // campaign stage 0. Every other level shows scene 62.
                            if (hasSaveGame && campaignStage == 0 && !unitAttacked[currentPlayer]
                                    && currentMap == unitStart[currentPlayer] + unitLimits[currentPlayer] - 1) {
                                pushScene(63);
                                unitAttacked[currentPlayer] = true;
                            } else {
                                pushScene(62);
                            }
                        }
                    }
                } else {
                    // The first frame of a multiplayer level runs every queued event before input
                    // is allowed, and remembers the current stage.
                    if (multiplayer && !airAllowed) {
                        while (eventHead != eventTail) {
                            processEvent();
                        }
                        savedPhase = currentStage;
                        airAllowed = true;
                        dirtyFlags = -1;
                    }
                    updateUnits();
                    if (!autoTarget) {
                        buttonA.frameBase = 49;
                        buttonA.setFrame(0);
                    }
                    if (hintTimer >= 0) {
                        hintTimer -= frameDelta;
                    }
                    animSteps--;
                    if (alertTimer >= 0) {
                        alertTimer -= frameDelta;
                    }
                    // Shows the last ten seconds on buttonA. With elapsedMs2 at 37500, (45000 -
                    // 37500) / 1000 = 7 selects frame 7.
                    if (autoTarget) {
                        int secondsLeft;
                        if ((secondsLeft = (int) ((45000L - elapsedMs2) / 1000L)) < 0) {
                            secondsLeft = 0;
                        }
                        if (secondsLeft < 10 && secondsLeft >= 0) {
                            buttonA.frameBase = 51;
                            buttonA.setFrame(secondsLeft);
                        }
                    }
                    updateShift();
                    countTeamUnits();
                    checkTeamChanges();
                    if (nextScreen != -1) {
                        gameState3 = nextScreen;
                        nextScreen = -1;
                    }
                    // A pending level change is applied after the units update, then cleared.
                    if (pendingState > 0) {
                        selectLevel(pendingState);
                        pendingState = 0;
                    }
                }
                break;
            case 1:
                updateShift();
                updateOverlay();
                break;
            case 11:
                // State 11 waits while any of the listed result scenes is showing, and only then
                // decides where play goes next.
                if (currentScene != 68 && currentScene != 52 && currentScene != 7 && currentScene != 62
                        && currentScene != 63 && currentScene != 63 && (currentScene != 21 || lastAction != -1)
                        && currentScene != 70 && currentScene != 50) {
                    // Scene 51 waits for the link. A connected link is stopped, and a host that
                    // can retreat restarts once the link is not waiting.
                    if (currentScene == 51) {
                        if (btConnected) {
                            engine.stop(3, true);
                            return;
                        }
                        if (engine.isHost && canRetreat && !engine.waiting) {
                            engine.restart();
                        }
                        return;
                    }
                    cancelPending();
                    if (hasSaveGame && !hasPendingState()) {
                        if (campaignStage == 2) {
                            if (canReturn) {
                                canReturn = false;
                                setGameState(18);
                                return;
                            }
                            setGameState(11);
                            caseState = debugFlag && !saveRequested ? 24 : 12;
                            return;
                        }
                        // Finishing the player's last map goes to state 26 when caseState is 12,
                        // and to state 11 otherwise. Any other finished map records chapterEndMark
                        // and uses caseState 24.
                        if (currentPlayer != 3 && currentMap == unitStart[currentPlayer] + unitCounts[currentPlayer] - 1
                                && unitCounts[currentPlayer] + 1 > unitLimits[currentPlayer]) {
                            if (caseState == 12) {
                                setGameState(26);
                                return;
                            }
                            setGameState(11);
                            return;
                        }
                        chapterEndMark = unitStart[currentPlayer] + unitCounts[currentPlayer] - 1;
                        setGameState(11);
                        caseState = 24;
                        return;
                    }
                    if (hasPendingState()) {
                        popScene();
                        chapterEndMark = currentMap;
                        if (isModeTwo()) {
                            // In mode two, action 1 restarts the link or asks the peer with
                            // message 10 and waits in scene 51. Other actions send message 9 once,
                            // pause this thread for 500 ms, and continue.
                            if (lastAction == 1 && !btConnected) {
                                if (canRetreat) {
                                    if (!engine.waiting) {
                                        engine.restart();
                                        return;
                                    }
                                }
                                engine.send((byte) 10, (byte) 1);
                                pushScene(51);
                                return;
                            }
                            if (!btConnected) {
                                engine.send((byte) 9, (byte) 1);
                                btConnected = true;
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception ex) {}
                            }
                            setGameState(11);
                            caseState = 12;
                            return;
                        }
                        if (lastAction == 1) {
                            setGameState(16);
                            return;
                        }
                        setGameState(11);
                        caseState = 12;
                        return;
                    }
                    // Loss screens: scene 20 when exitCode is 3 or more on any difficulty above 0,
                    // and scene 22 otherwise. Neither is pushed again while it is showing.
                    if (currentScene != 22 && currentScene != 20) {
                        if (exitCode >= 3 && difficulty > 0) {
                            pushScene(20);
                        } else {
                            pushScene(22);
                        }
                    }
                    if (campaignStage == 2) {
                        caseState = 12;
                    }
                    return;
                }
                return;
            case 12:
                // When the unit in slot 1 finishes, the state returns to 0 and all four slots are
                // cleared together.
                for (int slot = 0; slot < 4; slot++) {
                    if (units2[slot] != null) {
                        units2[slot].update();
                        if (slot == 1 && units2[1].isFinished()) {
                            setGameState2(0);
                            for (int other = 0; other < 4; other++) {
                                units2[other] = null;
                            }
                        }
                    }
                }
                break;
            case 111:
                viewHeight = 25;
                hudOffset = 295;
                setGameState2(0);
                break;
            default:
                break;
        }
        if (!animating) {
            updateFrame();
        } else {
            // The camera glide keeps dialogIndex and dialogLine as screen offsets from the centre
            // (120, 147). 30720 and 37632 are those values shifted by 8.
            int previousX = blankEntity.x;
            int previousY = blankEntity.y;
            if (camX >= 0 && animating) {
                int stepX = scaleByZoom(camX - (-blankEntity.x + 30720));
                int stepY = scaleByZoom(camY - (-blankEntity.y + 37632));
                // Example: blankEntity.x + camX of 5120 is 20 px, so dialogIndex is 100. It then
                // moves toward dialogTarget by stepX without passing it, while dialogLine moves
                // toward 0.
                dialogIndex = 120 - (blankEntity.x + camX >> 8);
                dialogLine = 147 - (blankEntity.y + camY >> 8);
                if (dialogIndex < dialogTarget) {
                    if ((dialogIndex += stepX) > dialogTarget) {
                        dialogIndex = dialogTarget;
                    }
                } else if (dialogIndex > dialogTarget && (dialogIndex -= stepX) < dialogTarget) {
                    dialogIndex = dialogTarget;
                }
                if (dialogLine < 0) {
                    if ((dialogLine += stepY) > 0) {
                        dialogLine = 0;
                    }
                } else if (dialogLine > 0 && (dialogLine -= stepY) < 0) {
                    dialogLine = 0;
                }
                blankEntity.x = -camX + (120 - dialogIndex << 8);
                blankEntity.y = -camY + (147 - dialogLine << 8);
            }
            updateFrame();
            // The glide stops once a frame no longer changes the whole-pixel position, and camX -1
            // then keeps it off.
            if (!(animating = animating && (previousX >> 8 != blankEntity.x >> 8 || previousY >> 8 != blankEntity.y >> 8))) {
                camX = -1;
            }
        }
        // The deferred triggerAction call waits until nothing is paused and the pause countdown
        // has finished.
        if (needRedraw && !paused2 && pauseDepth < 0) {
            needRedraw = false;
            triggerAction(getBlinkOffset());
        }
        if (pendingRefresh) {
            pendingRefresh = false;
        }
        // This check runs after every other step, so the menu sees this frame's final state.
        if ((firedFrames & 0x10000) != 0 || pauseDepth == 0) {
            tryOpenMenu();
        }
    }
}
