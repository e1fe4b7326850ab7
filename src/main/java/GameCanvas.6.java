/*
 * Runs one frame of a turn-based battle game. UpdateGamePlay first applies the sprite changes
 * queued in Sprite's pending arrays. It then turns the key bits in keysHeld and keysPressed into
 * cursor, aim and movement commands on a human turn, or picks a unit, target and path on a
 * computer turn. Both kinds of turn feed one 50-slot ring of actions, indexed from actionHead to
 * actionTail, and that ring is stepped next: sprites walk, shots fly and land, air strikes drop
 * bombs and special weapons run. Removed sprites are then purged, dirty sprites redrawn, and the
 * HUD, audio and easing camera updated. All of this state is in static fields that persist between
 * frames.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one game state, and UpdateGamePlay reads and
 * writes these fields directly rather than passing values between the helpers it calls.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static int[][] levelData;
    private static BitmapFont[] spriteSheets;
    private static BitmapFont menuFont;
    private static BitmapFont textFont;
    /**
     * Number of steps of the five-key sequence checked in UpdateGamePlay that have matched so far;
     * any fresh press that lacks the expected key resets it to 0.
     */
    private static int pressCount;
    private static boolean soundEnabled;
    private static String statusText;
    private static String errorText;
    static int difficulty;
    private static boolean vibrationEnabled;
    /**
     * Frames left before the automatic pause. It is decremented once per frame while non-negative,
     * so it equals 0 on exactly one frame, when screen 6 opens if canPause allows; after that it
     * rests at -1.
     */
    private static int idleCountdown;
    private static boolean resourcesLoaded;
    private static long currentTime;
    /**
     * Time taken by the last frame, subtracted each frame from messageTimer, impactTimer and
     * hintTimer, and used to scale the special bar's slide (12 × lastFrameTime fixed-point units
     * per frame).
     */
    private static int lastFrameTime;
    private static long startTime;
    private static long pauseTime;
    private static long lastTickTime;
    private static Image backgroundImage;
    private static Exception lastError;
    private static String errorMessage;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static Graphics bufferGraphics;
    private static boolean bufferDirty;
    private static int tickCount;
    private static int soundVolume;
    /**
     * Aim direction in whole degrees, 0 to 359. It is always kept equal to aimAngleFixed >> 8.
     */
    public static int aimAngle;
    /**
     * Aim direction in degrees with 8 fraction bits, wrapped into 0 up to 92160 (360 << 8). For
     * example, 90 degrees is stored as 23040.
     */
    public static int aimAngleFixed;
    /**
     * Set to 0 in cursor mode 1 whenever neither rotate key is held.
     */
    private static int rotateSteps;
    /**
     * Input phase: 2 walks the unit tile by tile, 1 aims and fires, 0 moves the cursor freely, 4
     * targets a special weapon, and 6 follows a special that is running; 5 and 7 also block the
     * special setup in action type 8.
     */
    public static int cursorMode;
    private static boolean cursorOverObject;
    /**
     * Negative when no shot is in flight. A type-4 action sets it from flightTime at launch, and
     * it returns to -1 when the shot lands or leaves the map; the shot sprite is released on any
     * frame where it is negative.
     */
    public static int shotTime;
    /**
     * Per-tick shot displacement in 8-bit fixed point, about 18 pixels long in total, computed
     * once at launch.
     */
    private static int shotVelX;
    private static int shotVelY;
    private static Sprite shotSprite;
    /**
     * Cursor tile column; tiles are 16 pixels wide. It is clamped to 0 through mapTilesWide - 1
     * before the cursor is moved.
     */
    private static int cursorTileX;
    /**
     * Cursor tile row; tiles are 8 pixels high. It is clamped to 0 through mapTilesHigh - 1.
     */
    private static int cursorTileY;
    /**
     * currentTime of the last cursor step, so that a held direction key repeats only once every
     * 120 units of currentTime.
     */
    private static long lastCursorMoveTime;
    private static long lastKeyTime;
    private static byte[] saveData;
    /**
     * Rows of {x, y, kind} in pixels. Pairs of rows (0 and 1, 2 and 3, and so on) form trigger
     * segments that each tile step is tested against, and the second row's kind 3 triggers the
     * mover. For units with attrs[4] == 3, the row at pathPointIndex with kind 4 is a waypoint.
     */
    private static int[][] pathPoints;
    /**
     * Bound of the trigger-segment loop. The loop also reads row point + 1, so a matching row must
     * exist for every start row below this count.
     */
    private static int pathPointCount;
    private static int[] scores;
    static int[][] unitTypeData;
    private static int[] levelProgress;
    /**
     * Rows describe hazards; column 2 is an id that slotOf maps to an index into spriteSlots.
     */
    static int[][] hazardTable;
    private static int hazardCount;
    private static boolean hasFired;
    public static int playerOneShots;
    private static int playerTwoShots;
    public static int selectedIndex;
    static boolean demoMode;
    static boolean touchEnabled;
    private static boolean hintVisible;
    static int screenWidth;
    static int screenHeight;
    static int statusBarHeight;
    private static byte[][] levelTiles;
    public static int selectedLevel;
    public static int selectedMission;
    private static int[] menuItems;
    static int[][] spawnTable;
    static int[][][] animationFrames;
    /**
     * Movement cost per terrain class, indexed by the upper four bits of a tileFlagsMap entry;
     * used for units that are not heavy.
     */
    private static byte[] moveCostsNormal;
    /**
     * Same layout as moveCostsNormal, used when the unit reports isHeavy.
     */
    private static byte[] moveCostsHeavy;
    public static final int[] levelOrder;
    private static int[] airStrikeParams;
    private static byte[] levelBytes;
    private static short[] textOffsets;
    private static short[] textLengths;
    /**
     * Points at moveCostsHeavy or moveCostsNormal, depending on the unit the AI last aimed with;
     * entries of 0 also mark tiles a special's drop cursor cannot use.
     */
    public static byte[] moveCosts;
    public static Sprite[] teamUnits;
    public static int teamUnitCount;
    private static int currentUnitIndex;
    public static Sprite activeUnit;
    public static Sprite targetUnit;
    public static long gameStartTime;
    private static int[] actionTypes;
    private static Sprite[] actionSprites;
    private static Sprite[] actionEffects;
    private static int[] actionX;
    private static int[] actionY;
    private static int[] actionTicks;
    /**
     * Per-action bits read while stepping the queue. With bit 1 set, stepping stops after this
     * action for the frame. With bit 2 set, the action runs only when it is the first action
     * stepped in the frame.
     */
    private static int[] actionFlags;
    /**
     * Per-action integer. For movement actions it is the speed in pixels per tick, for type 8 it
     * is the weapon, for type 10 an index into objects, and for type 11 the value passed to
     * takeHit. A shot stores -1000 once it has landed.
     */
    public static int[] actionParams;
    /**
     * Ring index one past the newest queued action. The ring has 50 slots and is empty when
     * actionTail equals actionHead.
     */
    private static int actionTail;
    /**
     * Ring index of the oldest queued action, where stepping starts each frame.
     */
    private static int actionHead;
    private static boolean shotLanded;
    /**
     * Reset to -1 before each action is stepped. If it ends up equal to that action's index, the
     * per-frame run count restarts; any value of 0 or more lets stepping go on to the next slot.
     */
    private static int blockingAction;
    /**
     * True while the camera follows a shot in flight. Pressing a direction key during the flight
     * clears it and returns the cursor to the unit.
     */
    private static boolean cameraOnShot;
    public static Sprite obstacle;
    /**
     * Set when the human unit takes a step while its own shot is still flying.
     */
    private static boolean movedDuringShot;
    private static boolean processingActions;
    static boolean gameOver;
    private static int effectCount;
    private static Sprite[] effects;
    private static int pathResult;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static boolean cameraMoving;
    static boolean cameraCentered;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraOffsetTargetX;
    private static int cameraFollowDelay;
    static int messageTimer;
    static int gameState;
    /**
     * State to switch to at the end of a gameplay frame; -1 means no switch.
     */
    private static int nextGameState;
    private static int endChoice;
    private static int[] campaignProgress;
    private static int[] campaignLevelCounts;
    private static int[] campaignFirstLevel;
    private static int currentLevel;
    static int currentCampaign;
    private static int nextLevel;
    private static int levelRating;
    private static boolean keepTurn;
    private static Sprite cursor;
    private static Sprite camera;
    private static int selectedWeapon;
    private static int bombsLeft;
    private static long lastBombTick;
    private static long lastMoveTime;
    private static int shotPower;
    private static boolean endTurnRequested;
    private static boolean menuOpen;
    static boolean dropMode;
    static boolean specialActive;
    private static Sprite hitEffect;
    private static int specialCost;
    private static Sprite[] redrawnVehicles;
    private static int redrawnVehicleCount;
    public static int[] unitAutoFire;
    /**
     * Special-weapon charge per player. The AI tries a special at 6 or more, the human bar opens
     * at specialCost, and queuing a type-8 action resets it to 0.
     */
    private static int[] specialPoints;
    public static int currentPlayer;
    public static boolean turnOver;
    private static boolean turnEnding;
    /**
     * Movement spent by the active unit this turn, checked against attrs[7]; each tile reached
     * adds that tile's moveCosts entry, and entering or leaving a carrier adds 1.
     */
    public static int movesUsed;
    /**
     * Tile index the moving sprite last stood on. Tile arrival is detected against it, and it is
     * the start of the trigger-segment test.
     */
    private static int lastTileIndex;
    /**
     * Time spent on the current turn as updated by updateTurnTimer; at 45000 or more the turn is
     * forced on.
     */
    private static long turnElapsed;
    private static boolean gamePaused;
    private static boolean humanControl;
    private static boolean playAlert;
    public static boolean turnStarted;
    /**
     * Shots the current unit may still fire; heavy units need more than 1 to open a special
     * weapon.
     */
    private static int shotsLeft;
    private static boolean hasActed;
    private static boolean needUnitSelection;
    public static boolean humanTurn;
    private static boolean timeWarningShown;
    private static int[] specialsUsed;
    private static Sprite ambientSprite;
    private static int countdown;
    private static boolean impactInside;
    private static int impactTimer;
    private static int impactX;
    static int impactY;
    private static int hintTimer;
    private static int hintId;
    private static boolean specialMenuOpen;
    /**
     * Special bar position in 8-bit fixed point. It eases towards 0 (open), 256 (ready) or -4096
     * (hidden, -16 << 8).
     */
    private static int specialSlide;
    private static int specialState;
    private static Sprite aiUnit;
    public static Sprite aiTarget;
    private static int aiTargetIndex;
    private static int[] aiTargetIndices;
    private static int aiTargetCount;
    private static boolean aiAiming;
    private static boolean aiUsesCover;
    private static int aiCoverX;
    private static int aiCoverY;
    private static int pathPointIndex;
    private static boolean aiMoved;
    private static int aiPriorityTarget;
    private static boolean aiApproachDone;
    /**
     * One byte per map tile: value 4 is ORed in where a unit stops, and the upper nibble selects
     * the moveCosts entry for that tile.
     */
    static byte[] tileFlagsMap;
    static int mapTilesWide;
    static int mapTilesHigh;
    /**
     * Map width in whole pixels; sprite x values are this scale shifted left by 8.
     */
    static int mapPixelWidth;
    static int mapPixelHeight;
    private static boolean levelWon;
    private static boolean restartRequested;
    private static int dialogChoice;
    private static int returnScreen;
    private static boolean bonusUnlocked;
    private static int dialogId;
    private static boolean inputHandled;
    private static int[] statistics;
    private static short levelSeed;
    /**
     * Screen-space bounds of what was redrawn this frame. They start as an empty box (1000 and
     * -1000) each frame, and renderMode 4 repaints only this box.
     */
    private static int dirtyMinX;
    private static int dirtyMaxX;
    private static int dirtyMinY;
    private static int dirtyMaxY;
    /**
     * Every live sprite, packed at indices below spriteCount after each frame's compaction.
     * Entries whose type is 0 are dropped at the next sprite pass.
     */
    private static Sprite[] allSprites;
    private static int spriteCount;
    /**
     * 165 slots used to look sprites up by slot; a slot is cleared when its sprite is dropped.
     */
    private static Sprite[] spriteSlots;
    static int objectCount;
    static Sprite[] objects;
    static byte[] weaponUsage;
    private static AudioClip[] audioClips;
    /**
     * Key bits held down this frame. Direction masks such as 0x404 (up), 0x900 (down), 0x1010
     * (left) and 0x2040 (right) each combine two bit positions.
     */
    private static int keysHeld;
    /**
     * Key bits newly pressed this frame; actions that must fire once per press, such as firing or
     * toggling modes, test this field and not keysHeld.
     */
    private static int keysPressed;
    static int renderMode;
    private static Display display;

    /**
     * Advances the game by one frame. In gameplay states 0 and 110 it handles input or AI, steps
     * the action queue, then maintains sprites, HUD and camera. State 1 hands off to updateMenu,
     * and state 11 handles the end-of-level screen and returns early. The camera and pause check
     * run last for every state except 11.
     */
    static void UpdateGamePlay() {
        // Cleared every frame before any input is examined.
        inputHandled = false;
        if (idleCountdown >= 0) {
            idleCountdown--;
        }
        // messageTimer counts down by elapsed frame time and stops once it goes negative.
        if (messageTimer >= 0) {
            messageTimer -= lastFrameTime;
        }
        // The sequence is checked only on frames with a fresh press. For step n (pressCount) the
        // shift is (4 − n) × 8, so step 0 reads the highest of the five bytes and step 4 the
        // lowest; 1 shifted by that byte gives the key bit to test.
        if (keysPressed != 0) {
            // key sequence: each byte of the constant is the key bit expected at that step
            if ((keysPressed & 1 << (int) (77326780163L >> (5 - pressCount - 1 << 3) & 0xffL)) != 0) {
                // Five matching presses in a row open screen 35 and start the count over.
                if (++pressCount >= 5) {
                    pressCount = 0;
                    setScreen(35);
                }
            } else {
                pressCount = 0;
            }
        }
        // Applies every sprite change queued since the last frame, then clears the queue, so each
        // change takes effect exactly once.
        for (int i = 0; i < Sprite.pendingCount; i++) {
            Sprite sprite;
            // Bit 4 of a change makes the sprite explode, unless the sprite already has flag 4.
            // Type 14 sprites use attrs[19] as the explosion value and all others use attrs[5].
            if (!(sprite = Sprite.pendingSprites[i]).hasFlag(4) && (Sprite.pendingChanges[i] & 4) != 0) {
                sprite.explode(sprite.x, sprite.y, sprite.type == 14 ? sprite.attrs[19] : sprite.attrs[5]);
            }
            // Bits 0x100000, 0x200000 and 0x400000 are masked out before applyUpdate; the 0x100000
            // and 0x400000 bits are acted on separately below.
            sprite.applyUpdate(Sprite.pendingChanges[i] & ~0x700000);
            // For type 16 sprites with attrs[1] from 16 to 20, both the sprite's tile and the tile
            // one row above it lose their occupant. 2048 is 8 pixels in fixed point, which is one
            // tile row.
            if (sprite.type == 16 && sprite.attrs[1] >= 16 && sprite.attrs[1] <= 20) {
                int upperTile = tileIndexAt(sprite.x, sprite.y - 2048);
                setTileOccupant(tileIndexAt(sprite.x, sprite.y), 0);
                setTileOccupant(upperTile, 0);
            }
            // 0x400000 destroys the sprite after its update has been applied.
            if ((Sprite.pendingChanges[i] & 0x400000) != 0) {
                sprite.destroy();
            }
            if ((Sprite.pendingChanges[i] & 0x800000) != 0) {
                sprite.animState = 7;
            }
            // 0x100000 sets animation state 1 for type 16 sprites with attrs[1] of 0 or 8, and
            // state 2 otherwise; the tile under the sprite is invalidated so it is redrawn.
            if ((Sprite.pendingChanges[i] & 0x100000) != 0) {
                if (sprite.type == 16 && (sprite.attrs[1] == 8 || sprite.attrs[1] == 0)) {
                    sprite.animState = 1;
                } else {
                    sprite.animState = 2;
                }
                invalidateTile(tileIndexAt(sprite.x, sprite.y));
            }
            Sprite.pendingChanges[i] = 0;
        }
        Sprite.pendingCount = 0;
        // Every early exit from input handling is a break out of this block, so the queue
        // stepping, redraws and camera still run on that frame.
        input: {
            if (gameState == 0 || gameState == 110) {
                // 0xdffff covers key bits 0 to 19 except bit 17. Holding any of them on a human
                // turn reopens the turn while the unit still has movement left, and hides any hint
                // except hint 6.
                if (humanTurn && (keysHeld & 0xdffff) != 0) {
                    if (!turnStarted && !turnEnding && activeUnit.attrs[7] - movesUsed > 0) {
                        turnOver = false;
                    }
                    if (hintId != 6) {
                        hintTimer = -1;
                    }
                }
                // End-turn key 0x8000. If the unit has done nothing yet, dialog 44 is shown and
                // nothing else is handled this frame; otherwise the request is stored for the
                // human branch below.
                if (gameState != 110 && humanTurn && humanControl && (keysPressed & 0x8000) != 0 && !specialActive
                        && dialogId != 50) {
                    if (!hasActed) {
                        showDialog(44, 29, 4);
                        break input;
                    }
                    endTurnRequested = true;
                }
                // In state 110, fire keys (0x4020) are ignored and keys 0xd04 drive the overlay
                // menu; neither reaches the turn logic.
                if (gameState == 110) {
                    if ((keysPressed & 0x4020) != 0) {
                        break input;
                    }
                    if ((keysPressed & 0xd04) != 0) {
                        updateMenu();
                        break input;
                    }
                }
                // In state 110 the end-turn key also skips the turn logic, except on the level
                // stored in campaignFirstLevel[3].
                if (gameState != 110 || currentLevel == campaignFirstLevel[3] || (keysPressed & 0x8000) == 0) {
                    // Shows message 5 once per turn, the first time turnElapsed is above zero
                    // while a human-controlled unit has not acted and the camera is still.
                    if (!timeWarningShown && turnElapsed > 0L && !hasActed && gameState != 110 && humanTurn
                            && humanControl && !turnStarted && !cameraMoving) {
                        showMessage(100, 5, 0, 1, 1, 70);
                        hintVisible = false;
                        timeWarningShown = true;
                    }
                    // The turn goes on while it is not over, turnElapsed is below 45000 and the
                    // active unit (if any) has attrs[8] above 0; otherwise the else branch at the
                    // end forces the next turn or unit.
                    if (!turnOver && turnElapsed < 45000L && (activeUnit == null || activeUnit.attrs[8] > 0)) {
                        updateTurnTimer();
                        // The computer plans only when the action queue is empty, so it never
                        // issues a new step while earlier ones are still moving.
                        if (!humanTurn) {
                            if (actionTail == actionHead) {
                                // If unit and target are both within 111 pixels (28416 in fixed
                                // point) on each axis, the camera centres once on their midpoint.
                                // For example, x values of 10240 and 30720 give a midpoint of
                                // 10240 + (20480 >> 1) = 20480, which is 80 pixels.
                                if (!cameraCentered && aiTarget != null && (activeUnit.x - aiTarget.x >= 0
                                        ? activeUnit.x - aiTarget.x : -(activeUnit.x - aiTarget.x)) < 28416
                                        && (activeUnit.y - aiTarget.y >= 0 ? activeUnit.y - aiTarget.y
                                        : -(activeUnit.y - aiTarget.y)) < 28416) {
                                    int midX = activeUnit.x + (aiTarget.x - activeUnit.x >> 1);
                                    int midY = activeUnit.y + (aiTarget.y - activeUnit.y >> 1);
                                    int anchorX = midX;
                                    centerCamera(midX, midY, true, false);
                                    cameraCentered = true;
                                } else if (cursorMode == 2) {
                                    aiCoverX = -1;
                                    aiMoved = false;
                                    if (needUnitSelection) {
                                        aiAiming = true;
                                    }
                                    // Planning waits for the camera to stop and the queue to
                                    // empty.
                                    if (!cameraMoving && actionHead == actionTail) {
                                        aiTargetCount = 0;
                                        // Collects the teamUnits indices the active unit can see,
                                        // leaving out any unit with flag 512.
                                        for (int i = 0; i < teamUnitCount; i++) {
                                            if (activeUnit.canSee(teamUnits[i]) && !teamUnits[i].hasFlag(512)) {
                                                aiTargetIndices[aiTargetCount++] = i;
                                            }
                                        }
                                        // When a new unit is needed, the search starts at
                                        // currentUnitIndex, or at index 0 in drop mode.
                                        if (needUnitSelection) {
                                            int unitIndex = dropMode ? 0 : currentUnitIndex;
                                            int firstReady = -1;
                                            aiUnit = null;
                                            aiTarget = null;
                                            Sprite chosen;
                                            if (unitIndex >= 0) {
                                                // Drop mode scans up to teamUnitCount units,
                                                // wrapping at the end; otherwise only the unit at
                                                // the start index is examined. A unit that cannot
                                                // act only moves the index on.
                                                for (int tries = 0; tries < (dropMode ? teamUnitCount : 1); tries++) {
                                                    if (!canAct(teamUnits[unitIndex])) {
                                                        unitIndex++;
                                                        if (unitIndex >= teamUnitCount) {
                                                            unitIndex = 0;
                                                        }
                                                    } else {
                                                        if (dropMode) {
                                                            aiUnit = teamUnits[unitIndex];
                                                            aiTargetIndex = aiTargetIndices[0];
                                                            aiTarget = teamUnits[aiTargetIndex];
                                                            // In drop mode the first unit that can act takes the
                                                            // first visible unit as its target. If that unit is
                                                            // at or below the map's bottom edge, a move back to
                                                            // 4 pixels above that edge is queued.
                                                            if (aiUnit.y >> 8 >= mapPixelHeight && actionHead == actionTail) {
                                                                queueAction(3, aiUnit, aiUnit.x, mapPixelHeight - 4 << 8, 0,
                                                                        aiUnit.attrs[12]);
                                                            }
                                                            break;
                                                        }
                                                        // Units with attrs[4] == 1 look for an attack target
                                                        // first, and the first such unit is remembered as a
                                                        // fallback.
                                                        if (teamUnits[unitIndex].attrs[4] == 1) {
                                                            int target = findAttackTarget(teamUnits[unitIndex]);
                                                            if (firstReady < 0) {
                                                                firstReady = unitIndex;
                                                            }
                                                            if (target >= 0) {
                                                                selectTarget(target);
                                                                currentUnitIndex = unitIndex;
                                                                aiUnit = teamUnits[unitIndex];
                                                                break;
                                                            }
                                                        }
                                                        // Other units take the nearest target. If there is
                                                        // none, the first of them stays as a candidate aimed
                                                        // at the first visible unit.
                                                        if (teamUnits[unitIndex].attrs[4] != 1) {
                                                            int target;
                                                            if ((target = findNearestTarget(teamUnits[unitIndex])) >= 0) {
                                                                currentUnitIndex = unitIndex;
                                                                aiUnit = teamUnits[unitIndex];
                                                                selectTarget(target);
                                                                break;
                                                            }
                                                            if (aiUnit == null) {
                                                                aiUnit = teamUnits[unitIndex];
                                                                aiTargetIndex = aiTargetIndices[0];
                                                                aiTarget = teamUnits[aiTargetIndex];
                                                            }
                                                        }
                                                        unitIndex++;
                                                        if (unitIndex >= teamUnitCount) {
                                                            unitIndex = 0;
                                                        }
                                                    }
                                                }
                                                // A priority target whose slot is still active
                                                // overrides the chosen target, and the unit search
                                                // is finished for the turn.
                                                if (aiPriorityTarget >= 0 && spriteSlots[slotOf(aiPriorityTarget)].isActive()) {
                                                    aiTargetIndex = aiPriorityTarget;
                                                    aiTarget = spriteSlots[slotOf(aiPriorityTarget)];
                                                    needUnitSelection = false;
                                                }
                                                // If nothing was picked, the first attack-capable
                                                // unit that could act is used.
                                                if (aiUnit == null && firstReady >= 0) {
                                                    currentUnitIndex = firstReady;
                                                    aiTargetIndex = firstReady;
                                                    aiUnit = teamUnits[aiTargetIndex];
                                                }
                                                chosen = aiUnit;
                                            } else {
                                                chosen = null;
                                            }
                                            aiUnit = chosen;
                                        } else {
                                            selectTarget(findNearestTarget(aiUnit));
                                        }
                                        // Units with attrs[4] == 3 follow the waypoints in
                                        // pathPoints instead of hunting: when the current row has
                                        // kind 4 they path to it and advance pathPointIndex, then
                                        // switch to aiming.
                                        if (aiUnit != null && aiUnit.attrs[4] == 3) {
                                            invalidateTile(tileIndexAt(aiUnit.x, aiUnit.y));
                                            if (pathPoints[pathPointIndex][2] == 4) {
                                                Sprite unit = aiUnit;
                                                int pointX = pathPoints[pathPointIndex][0] << 8;
                                                int zero = 0;
                                                // Waypoints are in pixels, so the shifts by 8 cancel
                                                // and dividing by 16 and by 8 gives column and row;
                                                // for example, point (100, 37) gives tile (6, 4).
                                                planPath(unit, (pointX >> 8) / 16, (pathPoints[pathPointIndex][1] << 8 >> 8) / 8,
                                                        true, 0, false);
                                                // pathResult 2 ends input handling for this frame,
                                                // so planning runs again next frame.
                                                if (pathResult == 2) {
                                                    break input;
                                                }
                                                pathPointIndex++;
                                            }
                                            if (actionHead != actionTail) {
                                                activeUnit.onMove();
                                            }
                                            // Marks the tile the unit stands on before it moves to
                                            // aiming.
                                            tileFlagsMap[tileIndexAt(aiUnit.x, aiUnit.y)] |= 4;
                                            setCursorMode(1);
                                        } else if (actionHead == actionTail) {
                                            // With no usable unit, the computer moves on to its
                                            // next unit; turnOver becomes true when pickNextUnit
                                            // reports none left.
                                            if (aiUnit == null) {
                                                turnOver = !pickNextUnit();
                                            } else {
                                                // With 6 or more special points, a shot left and a
                                                // fresh unit, the computer tries a special weapon on
                                                // half of such frames (randomInt below 50).
                                                if (specialPoints[currentPlayer] >= 6 && needUnitSelection
                                                        && randomInt(0, 100) < 50 && shotsLeft > 0) {
                                                    // The camera first brings the unit into view (margin
                                                    // 25) and input stops for the frame; the special is
                                                    // fired on a later frame.
                                                    if (!cameraCentered && !turnOver
                                                            && !isOnScreen(activeUnit.x, activeUnit.y, 25)) {
                                                        followSprite(activeUnit);
                                                        cameraCentered = true;
                                                        break input;
                                                    }
                                                    Sprite enemy;
                                                    // Weapon 0 is fired at the nearest enemy and message
                                                    // 513 + weapon is shown, then the turn passes on.
                                                    if ((enemy = activeUnit.nearestEnemy()) != null) {
                                                        randomInt(0, 100);
                                                        int zero = 0;
                                                        selectedWeapon = 0;
                                                        fireSpecial(currentPlayer, selectedWeapon, enemy.x, enemy.y);
                                                        showMessage(100, 513 + selectedWeapon, 0, 1, 1, 70);
                                                        turnOver = !startNextTurn();
                                                        break input;
                                                    }
                                                }
                                                // Without a target, the unit is shown and the next
                                                // unit is taken.
                                                if (aiTarget == null) {
                                                    followSprite(aiUnit);
                                                    turnOver = !pickNextUnit();
                                                } else {
                                                    // The chosen unit becomes the active unit, and its
                                                    // target becomes targetUnit, which the shot code
                                                    // uses to resolve hits.
                                                    selectUnit(aiUnit);
                                                    targetUnit = aiTarget;
                                                    // This camera test matches the one at the top of the
                                                    // AI branch: on its first pass it centres the camera
                                                    // between unit and target.
                                                    if (!cameraCentered && (activeUnit.x - aiTarget.x >= 0
                                                            ? activeUnit.x - aiTarget.x : -(activeUnit.x - aiTarget.x)) < 28416
                                                            && (activeUnit.y - aiTarget.y >= 0 ? activeUnit.y - aiTarget.y
                                                            : -(activeUnit.y - aiTarget.y)) < 28416) {
                                                        int midX = activeUnit.x + (aiTarget.x - activeUnit.x >> 1);
                                                        int midY = activeUnit.y + (aiTarget.y - activeUnit.y >> 1);
                                                        int anchorX = midX;
                                                        centerCamera(midX, midY, true, false);
                                                        cameraCentered = true;
                                                    } else {
                                                        // If both are on screen, the camera eases to their
                                                        // midpoint; if not, it follows the unit, and
                                                        // planning waits while the unit is still off screen.
                                                        if (isOnScreen(activeUnit.x, activeUnit.y, 0)
                                                                && isOnScreen(aiTarget.x, aiTarget.y, 0)) {
                                                            int midX = activeUnit.x + (aiTarget.x - activeUnit.x >> 1);
                                                            int midY = activeUnit.y + (aiTarget.y - activeUnit.y >> 1);
                                                            int anchorX = midX;
                                                            centerCamera(midX, midY, true, false);
                                                        } else {
                                                            followSprite(activeUnit);
                                                            if (!isOnScreen(activeUnit.x, activeUnit.y, 0)) {
                                                                break input;
                                                            }
                                                        }
                                                        // angleOf is treated as a 256-step turn: multiplying
                                                        // by 360 and shifting right by 8 gives degrees. For
                                                        // example, 64 gives 90 degrees and an aimAngleFixed
                                                        // of 23040.
                                                        aimAngleFixed = (aimAngle = (aimAngle = angleOf(aiTarget.x - aiUnit.centerX(),
                                                                aiTarget.y - aiUnit.centerY())) * 360 >> 8) << 8;
                                                        int aimX = aiTarget.x;
                                                        int aimY = aiTarget.y;
                                                        aiUsesCover = false;
                                                        // The movement cost table is chosen once per plan
                                                        // from the active unit's weight.
                                                        moveCosts = activeUnit.isHeavy() ? moveCostsHeavy : moveCostsNormal;
                                                        setCursorMode(2);
                                                        // From difficulty 2 up, any active hazard within
                                                        // distance 128 of the unit becomes the point to walk
                                                        // to; because the loop does not stop, the last such
                                                        // hazard in hazardTable wins.
                                                        if (difficulty >= 2) {
                                                            for (int i = 0; i < hazardCount; i++) {
                                                                Sprite hazard;
                                                                if ((hazard = spriteSlots[slotOf(hazardTable[i][2])]).isActive()
                                                                        && distance(hazard.x, hazard.y, aiUnit.x, aiUnit.y) < 128) {
                                                                    aimX = hazard.x;
                                                                    aimY = hazard.y;
                                                                    aiUsesCover = true;
                                                                }
                                                            }
                                                        }
                                                        // Heavy units, at any difficulty but 0, look for the
                                                        // nearest enterable object within 128 that nothing
                                                        // is linked to, and record it in aiCoverX and
                                                        // aiCoverY as the place to go.
                                                        if (difficulty != 0 && aiUnit.isHeavy()) {
                                                            int bestDistance = 9999999;
                                                            for (int i = 0; i < objectCount; i++) {
                                                                Sprite object;
                                                                int dist;
                                                                if ((object = objects[i]) != null && object.isEnterable()
                                                                        && (dist = distance(object.x, object.y, aiUnit.x, aiUnit.y))
                                                                        < 128 && dist < bestDistance && object.linked == null) {
                                                                    bestDistance = dist;
                                                                    aiCoverX = aimX = object.x;
                                                                    aiCoverY = aimY = object.y;
                                                                    aiUsesCover = true;
                                                                }
                                                            }
                                                        }
                                                        // The unit fires from where it stands when no cover
                                                        // object was found and either it is already linked,
                                                        // or it is in range with a clear line of fire, not
                                                        // in drop mode, and is not using cover at difficulty
                                                        // 3. Otherwise it moves.
                                                        if (aiCoverX < 0 && (aiUnit.linked != null || (!aiUsesCover || difficulty != 3)
                                                                && !dropMode && inRange(aiUnit, aiTarget)
                                                                && aiUnit.hasLineOfFire(aiTarget))) {
                                                            setCursorMode(1);
                                                            // If aiming could not start, or a linked unit is out
                                                            // of range, the computer moves to its next unit.
                                                            if (cursorMode != 1 || aiUnit.linked != null && !inRange(aiUnit, aiTarget)) {
                                                                turnOver = !pickNextUnit();
                                                            }
                                                        } else {
                                                            // The movement branch; the tile being left is
                                                            // redrawn first.
                                                            invalidateTile(tileIndexAt(activeUnit.x, activeUnit.y));
                                                            // Drop mode moves the unit straight up by its
                                                            // movement allowance, attrs[7]. For example, row 3
                                                            // with 5 moves gives -2: the path goes to row 0, and
                                                            // a move to -16 pixels (-4096) is queued so the unit
                                                            // leaves the top edge.
                                                            if (dropMode) {
                                                                int unitY = aiUnit.y;
                                                                int zero = 0;
                                                                int row = (unitY >> 8) / 8 - aiUnit.attrs[7];
                                                                planPath(aiUnit, (aiUnit.x >> 8) / 16, row < 0 ? 0 : row, true, 0,
                                                                        false);
                                                                if (row < 0) {
                                                                    queueAction(3, aiUnit, aiUnit.x, -4096, 0, aiUnit.attrs[12]);
                                                                }
                                                            } else if (aiUnit.linked == null) {
                                                                // Aim point and target are converted to tile column
                                                                // and row: x in pixels divided by 16, y divided by
                                                                // 8.
                                                                int zero = 0;
                                                                int aimCol = (aimX >> 8) / 16;
                                                                int aimRow = (aimY >> 8) / 8;
                                                                int targetCol = (aiTarget.x >> 8) / 16;
                                                                int targetRow = (aiTarget.y >> 8) / 8;
                                                                // The first pass paths towards the aim point (a
                                                                // hazard, a cover object or the target itself).
                                                                if (!aiApproachDone) {
                                                                    planPath(aiUnit, aimCol, aimRow, true, 0, true);
                                                                    if (pathResult == 2) {
                                                                        break input;
                                                                    }
                                                                }
                                                                // If cover was chosen and the approach path came
                                                                // back with result 1 and nothing queued, the unit is
                                                                // sent to the cover object with moveTo instead.
                                                                if (!aiApproachDone && aiCoverX >= 0 && actionHead == actionTail
                                                                        && pathResult == 1) {
                                                                    aiUnit.moveTo(aiCoverX, aiCoverY);
                                                                    aiApproachDone = true;
                                                                } else {
                                                                    // Once the approach is done, later passes path
                                                                    // straight at the target's tile.
                                                                    aiApproachDone = true;
                                                                    if (actionHead == actionTail) {
                                                                        planPath(aiUnit, targetCol, targetRow, true, 0, true);
                                                                        if (pathResult == 2) {
                                                                            break input;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // aiMoved records whether any step was queued, and
                                                            // later decides whether a unit that cannot fire
                                                            // loses its remaining shots.
                                                            aiMoved = actionHead != actionTail;
                                                            needUnitSelection = false;
                                                            tileFlagsMap[tileIndexAt(activeUnit.x, activeUnit.y)] |= 4;
                                                            activeUnit.onMove();
                                                            setCursorMode(1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (cursorMode == 1 && !cameraMoving) {
                                    // The hit check runs once after planning. A unit that cannot
                                    // hit its target, with no suitable obstacle to shoot instead,
                                    // goes back to planning if it still has moves and is not
                                    // linked; otherwise the next unit is taken.
                                    if (aiAiming) {
                                        aiAiming = false;
                                        if (aiTarget == null || aiUnit == null || aiUnit.attrs[4] == 3) {
                                            turnOver = !pickNextUnit();
                                            break input;
                                        }
                                        // An obstacle counts as a target when it is type 14 and
                                        // visible to the unit, or when it is type 16 and linked to
                                        // the aimed-at target.
                                        if (!aiUnit.canHit(aiTarget) && (obstacle == null
                                                || (obstacle.type != 14 || !aiUnit.canSee(obstacle))
                                                && (obstacle.type != 16 || obstacle.linked != aiTarget))) {
                                            if (aiUnit.movesLeft() > 0 && aiUnit.linked == null) {
                                                cursorMode = 2;
                                                break input;
                                            }
                                            turnOver = !pickNextUnit();
                                            break input;
                                        }
                                    }
                                    cursor.stateFlags &= ~0x40000;
                                    // The aim is recomputed from the unit's centre to the target
                                    // using the same degree conversion as the planning step.
                                    aimAngleFixed = (aimAngle = angleOf(aiTarget.x - aiUnit.centerX(),
                                            aiTarget.y - aiUnit.centerY()) * 360 >> 8) << 8;
                                    // Units whose attrs[17] is non-zero fire through a type-6
                                    // action carrying the fixed-point angle. A unit that stood
                                    // still and cannot fire gives up its remaining shots.
                                    if (aiUnit.attrs[17] != 0 && (aiUnit.hasLineOfFire(aiTarget) || obstacle != null
                                            && (obstacle.type == 14 && aiUnit.canSee(obstacle)
                                            || obstacle.type == 16 && obstacle.linked == aiTarget))) {
                                        queueShot(6, aiUnit, aimAngleFixed, 0);
                                    } else {
                                        if (!aiMoved) {
                                            shotsLeft = 0;
                                        }
                                        turnOver = !startNextTurn();
                                    }
                                }
                            }
                        } else if ((actionTail == actionHead || actionTypes[actionHead] == 4) && gameState != 110) {
                            if (endTurnRequested) {
                                hintTimer = -1;
                                turnOver = !pickNextUnit();
                            } else {
                                // Specials need an unused turn with a shot available: more than 0
                                // shots for normal units and more than 1 for heavy ones, with no
                                // special already running and an empty queue.
                                if (!hasFired && (shotsLeft > 0 && !activeUnit.isHeavy() || activeUnit.isHeavy() && shotsLeft > 1)
                                        && !specialActive && actionTail == actionHead) {
                                    if (cursorMode != 4) {
                                        if ((keysPressed & 0x40000) != 0) {
                                            // Assigns and tests in one step. The menu opens only
                                            // when it was closed and the player has 6 or more
                                            // points; pressing again when it is open, or with too
                                            // few points, returns to mode 2.
                                            if (specialMenuOpen = !specialMenuOpen && specialPoints[currentPlayer] >= 6) {
                                                if (specialState != 2) {
                                                    specialState = 2;
                                                    refreshSpecialBar();
                                                }
                                                selectedWeapon = 0;
                                                specialState = 2;
                                                Sprite nearest;
                                                // Targeting starts with the cursor on the nearest
                                                // target, snapped to that target's tile.
                                                if (activeUnit != null && (nearest = activeUnit.nearestTarget()) != null) {
                                                    cursor.x = nearest.x;
                                                    cursor.y = nearest.y;
                                                    cursorTileX = (cursor.x >> 8) / 16;
                                                    int cursorY = cursor.y;
                                                    int zero = 0;
                                                    cursorTileY = (cursorY >> 8) / 8;
                                                }
                                                setCursorMode(4);
                                                // The flag is cleared at once because mode 4 itself
                                                // now stands for the open targeting menu.
                                                specialMenuOpen = false;
                                                break input;
                                            }
                                            setCursorMode(2);
                                            break input;
                                        }
                                    } else if ((keysPressed & 0x4020) != 0 && cursor.variant != 1) {
                                        queueAction(8, activeUnit, cursor.x, cursor.y, 1, selectedWeapon);
                                        specialPoints[currentPlayer] = 0;
                                    }
                                }
                                // Free cursor movement needs human control in state 0, no special
                                // menu, no mode 5, and not dialog 50 combined with mode 2.
                                if (humanControl && gameState == 0 && !specialMenuOpen && cursorMode != 5
                                        && (dialogId != 50 || cursorMode != 2)) {
                                    // In mode 2, or when a direction key is pressed during a shot,
                                    // the cursor snaps back to the unit and the camera stops
                                    // following the shot.
                                    if (gameState == 0 && cursorMode == 2 || shotTime >= 0 && (keysHeld & 0x3fde) != 0) {
                                        cameraOnShot = false;
                                        if (cursor.x != activeUnit.x || cursor.y != activeUnit.y) {
                                            placeCursor(activeUnit.x, activeUnit.y);
                                        }
                                    }
                                    // A held direction repeats at most once per 120 units of
                                    // currentTime.
                                    if (currentTime - lastCursorMoveTime >= 120L) {
                                        if ((keysHeld & 0x3fde) != 0) {
                                            lastCursorMoveTime = currentTime;
                                        }
                                        // Masks are tested in a fixed order, so only one direction
                                        // applies per step; bits 2, 8, 0x80 and 0x200 are the four
                                        // diagonals.
                                        if ((keysHeld & 0x404) != 0) {
                                            cursorTileY--;
                                        } else if ((keysHeld & 0x900) != 0) {
                                            cursorTileY++;
                                        } else if ((keysHeld & 0x1010) != 0) {
                                            cursorTileX--;
                                        } else if ((keysHeld & 0x2040) != 0) {
                                            cursorTileX++;
                                        } else if ((keysHeld & 2) != 0) {
                                            cursorTileY--;
                                            cursorTileX--;
                                        } else if ((keysHeld & 8) != 0) {
                                            cursorTileY--;
                                            cursorTileX++;
                                        } else if ((keysHeld & 0x80) != 0) {
                                            cursorTileY++;
                                            cursorTileX--;
                                        } else if ((keysHeld & 0x200) != 0) {
                                            cursorTileY++;
                                            cursorTileX++;
                                        }
                                        // Clamping keeps the cursor on the map even when a
                                        // diagonal pushes both axes past an edge.
                                        if (cursorTileX < 0) {
                                            cursorTileX = 0;
                                        }
                                        if (cursorTileX >= mapTilesWide) {
                                            cursorTileX = mapTilesWide - 1;
                                        }
                                        if (cursorTileY < 0) {
                                            cursorTileY = 0;
                                        }
                                        if (cursorTileY >= mapTilesHigh) {
                                            cursorTileY = mapTilesHigh - 1;
                                        }
                                        // The cursor is placed at the centre of its tile: for tile
                                        // (3, 2), x = (3 << 12) + 2048 = 14336 (56 px) and y = (2
                                        // << 11) + 1024 = 5120 (20 px).
                                        cursor.x = (cursorTileX << 12) + 2048;
                                        cursor.y = (cursorTileY << 11) + 1024;
                                    }
                                }
                                // All mode keys below are ignored while dialog 50 is up.
                                if (dialogId != 50) {
                                    if (cursorMode == 1) {
                                        // In aiming mode, key 0x80000 returns to walking if
                                        // movement remains.
                                        if ((keysPressed & 0x80000) != 0 && movesUsed < activeUnit.attrs[7]) {
                                            placeCursor(activeUnit.x, activeUnit.y);
                                            setCursorMode(2);
                                            break input;
                                        }
                                        // Up and down change shotPower by 20 per frame, clamped to
                                        // 0 through 350, and consume the frame's input.
                                        if ((keysHeld & 0x404) != 0) {
                                            if ((shotPower += 20) > 350) {
                                                shotPower = 350;
                                            }
                                            break input;
                                        }
                                        if ((keysHeld & 0x900) != 0) {
                                            if ((shotPower -= 20) < 0) {
                                                shotPower = 0;
                                            }
                                            break input;
                                        }
                                        // Fire queues a type-6 action with the current aim and
                                        // counts as acting; it only runs when the queue is empty.
                                        if ((keysPressed & 0x4020) != 0 && actionTail == actionHead && humanTurn) {
                                            queueShot(6, activeUnit, aimAngleFixed, 0);
                                            hasActed = true;
                                            break input;
                                        }
                                    } else if (humanControl && (keysPressed & 0x80000) != 0) {
                                        if (shotsLeft <= 0) {
                                            showMessage(100, 6, 0, 1, 1, 70);
                                            break input;
                                        }
                                        setCursorMode(1);
                                        break input;
                                    }
                                    // Key bit 1 switches between free cursor (mode 0) and walking
                                    // (mode 2), and always re-centres the cursor on the unit.
                                    if (cursorMode == 0) {
                                        if ((keysPressed & 1) != 0) {
                                            placeCursor(activeUnit.x, activeUnit.y);
                                            setCursorMode(2);
                                            break input;
                                        }
                                    } else if (actionTail == actionHead) {
                                        if ((keysPressed & 1) != 0) {
                                            placeCursor(activeUnit.x, activeUnit.y);
                                            setCursorMode(0);
                                            cursor.stateFlags &= ~0x40000;
                                            break input;
                                        }
                                        // In mode 4, key 0x40000 leaves special targeting and
                                        // returns to walking.
                                        if (cursorMode == 4 && (keysPressed & 0x40000) != 0) {
                                            placeCursor(activeUnit.x, activeUnit.y);
                                            setCursorMode(2);
                                            break input;
                                        }
                                    }
                                    // Left and right rotate the aim by rotationStep and wrap
                                    // within one turn. For example, 92000 + 400 = 92400, which
                                    // wraps to 240.
                                    if (cursorMode == 1) {
                                        if ((keysHeld & 0x2040) != 0) {
                                            hasActed = true;
                                            if ((aimAngleFixed += rotationStep()) >= 92160) {
                                                aimAngleFixed -= 92160;
                                            }
                                            aimAngle = aimAngleFixed >> 8;
                                        } else if ((keysHeld & 0x1010) != 0) {
                                            hasActed = true;
                                            if ((aimAngleFixed -= rotationStep()) < 0) {
                                                aimAngleFixed += 92160;
                                            }
                                            aimAngle = aimAngleFixed >> 8;
                                        } else {
                                            rotateSteps = 0;
                                        }
                                    }
                                    // Index of the most recently queued action, wrapping from 0
                                    // back to slot 49.
                                    int previous;
                                    if ((previous = actionTail - 1) < 0) {
                                        previous = 49;
                                    }
                                    // Walking is handled in mode 2, and also while the player's
                                    // own shot is flying (the newest action is type 4 and the
                                    // camera is not on it).
                                    if (cursorMode == 2 || actionTail != actionHead && humanTurn && actionTypes[previous] == 4
                                            && shotTime >= 0 && !cameraOnShot) {
                                        // Fire or special keys in this state switch to aiming
                                        // instead of walking, if a shot is left.
                                        if ((keysPressed & 0x44020) != 0) {
                                            if (shotsLeft <= 0) {
                                                showMessage(100, 6, 0, 1, 1, 70);
                                            } else if ((keysPressed & 0x4020) != 0) {
                                                setCursorMode(1);
                                            }
                                        } else {
                                            // Unit and cursor positions are reduced to tile column
                                            // and row (pixels divided by 16 and by 8).
                                            int unitX = activeUnit.x;
                                            int colRemainder = 0;
                                            int unitCol = (unitX >> 8) / 16;
                                            int unitRow = (activeUnit.y >> 8) / 8;
                                            int cursorCol = (cursor.x >> 8) / 16;
                                            int cursorY = cursor.y;
                                            int rowRemainder = 0;
                                            int cursorRow = (cursorY >> 8) / 8;
                                            // A step is taken only when the cursor is on one of
                                            // the eight neighbouring tiles and the unit still has
                                            // movement left.
                                            if ((cursorCol != unitCol || cursorRow != unitRow)
                                                    && (cursorCol - unitCol >= 0 ? cursorCol - unitCol : -(cursorCol - unitCol)) <= 1
                                                    && (cursorRow - unitRow >= 0 ? cursorRow - unitRow : -(cursorRow - unitRow)) <= 1
                                                    && activeUnit.attrs[7] > movesUsed) {
                                                // A blocked diagonal falls back to its vertical
                                                // part, then its horizontal part, then to held keys
                                                // that suggest another neighbour. For example, from
                                                // (5,5) towards (6,4): if (6,4) is blocked but (5,4)
                                                // is open, the step goes to (5,4).
                                                if (!canStep(activeUnit, unitCol, unitRow, cursorCol, cursorRow)) {
                                                    if (canStep(activeUnit, unitCol, unitRow, unitCol, cursorRow) && cursorRow != unitRow) {
                                                        cursorCol = unitCol;
                                                    } else if (canStep(activeUnit, unitCol, unitRow, cursorCol, unitRow)
                                                            && cursorCol != unitCol) {
                                                        cursorRow = unitRow;
                                                    } else if ((keysHeld & 0x3454) != 0
                                                            && canStep(activeUnit, unitCol, unitRow, cursorCol, unitRow - 1)) {
                                                        cursorRow = unitRow - 1;
                                                    } else if ((keysHeld & 0x3950) != 0
                                                            && canStep(activeUnit, unitCol, unitRow, cursorCol, unitRow + 1)) {
                                                        cursorRow = unitRow + 1;
                                                    } else if ((keysHeld & 0x1d14) != 0
                                                            && canStep(activeUnit, unitCol, unitRow, unitCol - 1, cursorRow)) {
                                                        cursorCol = unitCol - 1;
                                                    } else if ((keysHeld & 0x2d44) != 0
                                                            && canStep(activeUnit, unitCol, unitRow, unitCol + 1, cursorRow)) {
                                                        cursorCol = unitCol + 1;
                                                    }
                                                }
                                                // A valid step queues a type-2 move and moves the
                                                // cursor to the new tile; otherwise the cursor
                                                // returns to the unit's tile.
                                                if (canStep(activeUnit, unitCol, unitRow, cursorCol, cursorRow)) {
                                                    if (shotTime >= 0 && !cameraOnShot) {
                                                        movedDuringShot = true;
                                                    }
                                                    queueMove(2, activeUnit, cursorCol, cursorRow, 0, activeUnit.attrs[12]);
                                                    setCursorTile(cursorCol, cursorRow);
                                                    hasActed = true;
                                                } else {
                                                    setCursorTile(unitCol, unitRow);
                                                }
                                            }
                                            // Keeps the view on the walking unit.
                                            trackSprite(activeUnit);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when the turn is over, out of time or the unit's attrs[8] is 0.
                        // It goes to the next turn while time remains and the turn is not already
                        // ending; otherwise it goes to the next unit.
                        specialMenuOpen = false;
                        updateTurnTimer();
                        turnOver = !turnEnding && turnElapsed < 45000L ? !startNextTurn() : !pickNextUnit();
                    }
                }
            }
        }
        switch (gameState) {
            case 0:
            case 110:
                {
                    // A pending restart replaces the rest of the gameplay frame.
                    if (restartRequested) {
                        restartLevel();
                        break;
                    }
                    // The shot sprite is returned to the pool whenever no shot is flying.
                    if (shotTime < 0 && shotSprite != null) {
                        shotSprite.type = 0;
                        Sprite.release(shotSprite);
                    }
                    // Finished effects are released and the list is shifted down over them. The
                    // entry shifted into slot i is not checked until the next frame.
                    for (int i = 0; i < effectCount; i++) {
                        if (effects[i].isFinished()) {
                            effects[i].type = 0;
                            Sprite.release(effects[i]);
                            for (int j = i; j < effectCount - 1; j++) {
                                effects[j] = effects[j + 1];
                            }
                            effectCount--;
                        }
                    }
                    int removedSprites = 0;
                    int runCount = 0;
                    int ranAny = 0;
                    // Set while the queue is being stepped, and cleared on every way out of the
                    // loop below.
                    processingActions = true;
                    // walk the queued actions from head to tail
                    int index = actionHead;
                    // Each pass steps one action. The loop ends when the index reaches actionTail,
                    // when an action flagged 1 has run with no blocking index set, or when an
                    // action flagged 2 would not be first.
                    while (true) {
                        if (index < actionTail) {
                            int flags = actionFlags[index];
                            int kind = actionTypes[index];
                            int argX = actionX[index];
                            int argY = actionY[index];
                            Sprite sprite = actionSprites[index];
                            blockingAction = -1;
                            // An action flagged 2 runs only if no action has run yet this frame;
                            // otherwise stepping stops here.
                            if (runCount <= 0 || (flags & 2) == 0) {
                                ranAny = 1;
                                actionTicks[index]++;
                                runCount++;
                                actionDone: {
                                    actionFinished: {
                                        // How a case leaves decides what follows: breaking
                                        // actionFinished finishes the action, breaking actionDone
                                        // leaves it queued, and a plain break falls through to the
                                        // shared movement code.
                                        switch (kind) {
                                            case 1:
                                                {
                                                    // Type 1 turns a sprite towards direction argX. It
                                                    // ends at once for a sprite whose attrs[1] is 12
                                                    // while the active unit has a target, unless flag 4
                                                    // is set.
                                                    if ((flags & 4) == 0 && sprite.attrs[1] == 12
                                                            && activeUnit.currentTarget() != null) {
                                                        break actionFinished;
                                                    }
                                                    int direction;
                                                    // A negative result from turnTowards means no new
                                                    // direction this tick. When setFrame reports true,
                                                    // the tick counter restarts; the action finishes
                                                    // once the direction equals argX.
                                                    if ((direction = turnTowards(actionTicks[index], argX, sprite.attrs[36],
                                                            actionParams[index], 8)) >= 0) {
                                                        if (direction != sprite.attrs[36]) {
                                                            sprite.dirty = true;
                                                        }
                                                        sprite.attrs[36] = direction;
                                                        if (sprite.setFrame(direction)) {
                                                            actionTicks[index] = 0;
                                                        }
                                                        if (argX == direction) {
                                                            break actionFinished;
                                                        }
                                                    }
                                                    break actionDone;
                                                }
                                            case 2:
                                                {
                                                    // Type 2 is a walking step. While its target exists,
                                                    // part 0 of the sprite turns towards it one step at
                                                    // a time (except in state 110), and then the shared
                                                    // movement code runs.
                                                    Sprite target;
                                                    if (sprite.attrs[31] >= 0 && (target = sprite.currentTarget()) != null
                                                            && gameState != 110) {
                                                        Sprite part = sprite.getPart(0);
                                                        int direction;
                                                        if ((direction = turnTowards(999, part.directionTo(target.x, target.y),
                                                                part.attrs[36], 1, 8)) >= 0) {
                                                            if (part.attrs[36] != direction) {
                                                                part.dirty = true;
                                                            }
                                                            part.attrs[36] = direction;
                                                            part.setFrame(direction);
                                                        }
                                                    }
                                                    break;
                                                }
                                            // Type 3 is a plain move with no turning, used for
                                            // drop-mode entries and exits.
                                            case 3:
                                                break;
                                            // Type 4 is a shot: the first tick launches it, and
                                            // later ticks fly it until it lands.
                                            case 4:
                                                {
                                                    int startX = sprite.centerX();
                                                    int startY = sprite.centerY();
                                                    // Launch happens only once per action: flag 8 is set
                                                    // here, and a second shot cannot start while
                                                    // shotTime is non-negative.
                                                    if (!sprite.hasFlag(8) && !sprite.hasFlag(256) && shotTime < 0) {
                                                        cameraOnShot = true;
                                                        if (humanTurn) {
                                                            if (currentPlayer == 0) {
                                                                playerOneShots++;
                                                            } else {
                                                                playerTwoShots++;
                                                            }
                                                        }
                                                        playSound(3);
                                                        sprite.clearFlag(128);
                                                        sprite.setFlag(8);
                                                        sprite.attrs[42] = aimAngle;
                                                        actionEffects[index] = null;
                                                        shotLanded = false;
                                                        // Flight time comes from the sprite, with 16 as its
                                                        // last argument.
                                                        shotTime = 0 + sprite.flightTime(argX, argY, 16);
                                                        // Velocity is 18 pixels per tick along the line to
                                                        // the aim point. For example, a gap of (30, 40) px
                                                        // gives length 50, so shotVelX = 7680 × 18 / 50 =
                                                        // 2764 and shotVelY = 10240 × 18 / 50 = 3686.
                                                        int deltaY = argY - startY;
                                                        int deltaX = argX - startX;
                                                        velocity: {
                                                            int length;
                                                            // If isqrt throws, the velocity from the previous
                                                            // shot is kept.
                                                            try {
                                                                length = isqrt((deltaX >> 8) * (deltaX >> 8) + (deltaY >> 8) * (deltaY >> 8));
                                                            } catch (Throwable ex) {
                                                                break velocity;
                                                            }
                                                            if (length > 0) {
                                                                shotVelX = deltaX * 18 / length;
                                                                shotVelY = deltaY * 18 / length;
                                                            }
                                                        }
                                                        shotSprite.x = startX;
                                                        shotSprite.y = startY;
                                                        hasFired = true;
                                                        shotsLeft--;
                                                        // The effect list restarts at zero for this shot's
                                                        // trail.
                                                        effectCount = 0;
                                                    }
                                                    // Each tick of flight drops a trail effect at the
                                                    // current point and then advances the shot sprite.
                                                    if (shotTime >= 0) {
                                                        spawnEffect(121, 16, shotSprite.x, shotSprite.y, 23);
                                                        shotSprite.x += shotVelX;
                                                        shotSprite.y += shotVelY;
                                                        // A shot that leaves the map before any impact is
                                                        // recorded lands at a point clamped inside it, so
                                                        // the impact text fits on screen.
                                                        if (impactY < 0 && (shotSprite.x <= 0 || shotSprite.y <= 0
                                                                || shotSprite.x >= mapPixelWidth << 8 || shotSprite.y >= mapPixelHeight << 8)) {
                                                            // Half the width of text 4, in fixed point. For
                                                            // example, with a 320-pixel map and 20 pixels of
                                                            // half-width, a shot leaving on the right lands at
                                                            // (314 << 8) − 5120 = 75264, which is 294 px.
                                                            int halfText = textFont.stringWidth(getText(4)) / 2 << 8;
                                                            impactInside = false;
                                                            impactX = shotSprite.x;
                                                            impactY = shotSprite.y;
                                                            if (impactX <= 0) {
                                                                impactX = halfText + 1280;
                                                            } else if (impactX >= mapPixelWidth << 8) {
                                                                impactX = (mapPixelWidth - 6 << 8) - halfText;
                                                            }
                                                            if (impactY <= 0) {
                                                                impactY = 3584;
                                                            } else if (impactY >= mapPixelHeight << 8) {
                                                                impactY = mapPixelHeight - 19 << 8;
                                                            }
                                                            byte terrain;
                                                            // Terrain classes 4, 5, 6, 7 and 10 get no crater;
                                                            // any other terrain gets a type-15 crater sprite in
                                                            // animation state 1.
                                                            if ((terrain = terrainAt(tileIndexAt(impactX, impactY))) != 4 && terrain != 5
                                                                    && terrain != 6 && terrain != 7 && terrain != 10) {
                                                                Sprite crater;
                                                                (crater = createSprite(2, 15, 0, impactX >> 8, impactY >> 8, -1)).animState = 1;
                                                                addSprite(crater, null, true);
                                                            }
                                                            // impactTimer counts down by frame time, and the
                                                            // -1000 in actionParams marks the shot as landed for
                                                            // the completion test below.
                                                            impactTimer = 1000;
                                                            playSound(3);
                                                            actionParams[index] = -1000;
                                                            actionEffects[index] = null;
                                                            targetUnit = null;
                                                            shotTime = -1;
                                                        }
                                                        // The camera follows the shot while cameraOnShot is
                                                        // set, unless a computer shot is already framed
                                                        // within 19200. It keeps easing while outside that
                                                        // bound.
                                                        if (cameraOnShot && (!cameraCentered || humanTurn || !cameraWithin(19200))) {
                                                            followSprite(shotSprite);
                                                            cameraFollowDelay = 5;
                                                            cameraMoving = !cameraWithin(19200);
                                                        }
                                                    }
                                                    // The shot has landed once it has passed the aim
                                                    // point on either axis, or is within 14 pixels
                                                    // (3584) of it on both axes.
                                                    if (!shotLanded && (startX < shotSprite.x && argX < shotSprite.x
                                                            || startX > shotSprite.x && argX > shotSprite.x
                                                            || startY < shotSprite.y && argY < shotSprite.y
                                                            || startY > shotSprite.y && argY > shotSprite.y
                                                            || (argX - shotSprite.x >= 0 ? argX - shotSprite.x : -(argX - shotSprite.x))
                                                            < 3584
                                                            && (argY - shotSprite.y >= 0 ? argY - shotSprite.y : -(argY - shotSprite.y))
                                                            < 3584)) {
                                                        shotLanded = true;
                                                        // With no target unit, an explosion effect is
                                                        // spawned at the aim point, and an impact with a
                                                        // crater is recorded if none was recorded yet.
                                                        if (targetUnit == null) {
                                                            Sprite explosion = spawnEffect(63, 3, argX, argY, 23);
                                                            actionEffects[index] = explosion;
                                                            if (shotTime >= 0 && impactY < 0) {
                                                                impactInside = true;
                                                                impactX = argX;
                                                                impactY = argY;
                                                                byte terrain;
                                                                if ((terrain = terrainAt(tileIndexAt(impactX, impactY))) != 4
                                                                        && terrain != 5 && terrain != 6 && terrain != 7
                                                                        && terrain != 10) {
                                                                    Sprite crater;
                                                                    (crater = createSprite(2, 15, 0, impactX >> 8, impactY >> 8, -1)).animState = 1;
                                                                    addSprite(crater, null, true);
                                                                }
                                                                impactTimer = 1000;
                                                                playSound(3);
                                                            }
                                                            actionParams[index] = -1000;
                                                            shotTime = -1;
                                                        } else {
                                                            Sprite hit = targetUnit;
                                                            int hitX = argX;
                                                            int hitY = argY;
                                                            int range = distance(hitX, hitY, hit.x, hit.y);
                                                            int damage = hit.hitDamage(sprite.damageAgainst(hit), sprite.x, sprite.y, hitX,
                                                                    hitY, index);
                                                            if (hit.type == 14 && hit.isActive()) {
                                                                hit.attrs[34] = -1;
                                                            }
                                                            hit.takeHit(range, damage, -1, 0, 0);
                                                            actionParams[index] = -1000;
                                                            shotTime = -1;
                                                            impactTimer = -1;
                                                            actionEffects[index] = null;
                                                            if (targetUnit != null && targetUnit.hasBonus()) {
                                                                targetUnit.setDirection(sprite.directionTo(argX, argY));
                                                            }
                                                            // A target that survives gets a hit effect; for type
                                                            // 16 targets it is placed on the unit rather than at
                                                            // the aim point.
                                                            if (hit.health() > 0) {
                                                                if (hit.type == 16) {
                                                                    hitX = hit.x;
                                                                    hitY = hit.y;
                                                                }
                                                                hitEffect = spawnEffect(63, 1, hitX, hitY, 23);
                                                            }
                                                        }
                                                        cameraCentered = true;
                                                    }
                                                    // The shot stays queued while its effect plays,
                                                    // before it has landed, while a target with flag 64
                                                    // or 32 still has an effect running, or while
                                                    // shotTime is above 0.
                                                    if (actionEffects[index] != null && !actionEffects[index].isFinished()
                                                            || actionParams[index] != -1000
                                                            || (actionEffects[index] != null || targetUnit != null)
                                                            && (actionEffects[index] == null || !actionEffects[index].isFinished())
                                                            && (targetUnit == null || targetUnit.hasFlag(64) || targetUnit.hasFlag(32))
                                                            || shotTime > 0) {
                                                        break actionDone;
                                                    }
                                                    // Clears the shooter's flags in the order launch set
                                                    // them, then hands the turn on; a human player
                                                    // returns to walking mode.
                                                    sprite.clearFlag(128);
                                                    finishAction(index);
                                                    sprite.clearFlag(8);
                                                    sprite.clearFlag(256);
                                                    if (humanTurn) {
                                                        setCursorMode(2);
                                                    }
                                                    turnOver = !startNextTurn();
                                                    break actionDone;
                                                }
                                            // Type 5 is an air strike around argX, argY.
                                            case 5:
                                                {
                                                    // On its first tick the camera moves to the strike
                                                    // point.
                                                    if (actionTicks[index] == 1) {
                                                        centerCamera(argX, argY, false, gameState == 110);
                                                    }
                                                    // The first bomb waits until the point is on screen
                                                    // (margin 25); after that, bombs are at least
                                                    // airStrikeParams[1] ticks apart.
                                                    if (lastBombTick <= 0L && !isOnScreen(argX, argY, 25)
                                                            || tickCount - lastBombTick < airStrikeParams[1]) {
                                                        break actionDone;
                                                    }
                                                    int[] bombAttrs;
                                                    (bombAttrs = new int[5])[1] = airStrikeParams[2];
                                                    bombAttrs[2] = 0;
                                                    bombAttrs[3] = 0;
                                                    int spread;
                                                    // spread is half of airStrikeParams[3] and
                                                    // halfSpread half of that. With 40: spread 20,
                                                    // halfSpread 10, so a bomb lands at a random offset
                                                    // in x and y, then is pushed 10 px left or right by
                                                    // bit 0 of bombsLeft and up or down by bit 1.
                                                    int halfSpread = (spread = airStrikeParams[3] >> 1) >> 1;
                                                    int bombX = (argX >> 8) + randomInt(0, spread) - halfSpread;
                                                    int bombY = (argY >> 8) + randomInt(0, spread) - halfSpread;
                                                    int shiftedX = bombX + ((bombsLeft & 1) == 0 ? halfSpread : -halfSpread);
                                                    int shiftY = (bombsLeft & 2) == 0 ? halfSpread : -halfSpread;
                                                    Sprite bomb;
                                                    (bomb = new Sprite(16, bombAttrs, 48, shiftedX, bombY + shiftY, 12000))
                                                            .setSheet(unitTypeData[airStrikeParams[2]][4]);
                                                    bomb.animState = 7;
                                                    if (airStrikeParams[2] == 36) {
                                                        bomb.attrs[6] = 6;
                                                    }
                                                    Object owner = null;
                                                    registerSprite(bomb, (byte) 6);
                                                    bombsLeft--;
                                                    lastBombTick = tickCount;
                                                    // After the last bomb, the strike finishes and a
                                                    // type-12 action is queued to wait for the special
                                                    // to end.
                                                    if (bombsLeft <= 0) {
                                                        finishAction(index);
                                                        queueAction(12, null, 0, 0, 1, 0);
                                                    }
                                                    break actionDone;
                                                }
                                            // Type 6 sets the stored aim, makes the sprite active
                                            // and activates it, finishing immediately.
                                            case 6:
                                                aimAngleFixed = argX;
                                                aimAngle = argX >> 8;
                                                selectUnit(sprite);
                                                finishAction(index);
                                                activeUnit.activate();
                                                break actionDone;
                                            // Type 8 starts a special weapon. If the cursor is
                                            // already in mode 6, the special fires at the cursor
                                            // and finishes.
                                            case 8:
                                                switch (cursorMode) {
                                                    case 6:
                                                        hasActed = true;
                                                        fireSpecial(currentPlayer, selectedWeapon, cursor.x, cursor.y);
                                                        finishAction(index);
                                                        triggerEvent(519);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Otherwise the weapon is read from the action and
                                                // the cursor is placed at the target in mode 6, so
                                                // the special fires on a later tick.
                                                if (cursorMode != 6 && cursorMode != 5 && cursorMode != 7) {
                                                    selectedWeapon = actionParams[index];
                                                    if (humanTurn && !dropMode) {
                                                        // Human use outside drop mode is counted at 16 +
                                                        // campaign + weapon × 2. For example, campaign 1 and
                                                        // weapon 2 give index 21.
                                                        weaponUsage[16 + currentCampaign + (selectedWeapon << 1)]++;
                                                    }
                                                    specialsUsed[currentPlayer]++;
                                                    placeCursor(argX, argY);
                                                    playSound(-2);
                                                    setCursorMode(6);
                                                    specialActive = true;
                                                }
                                                break actionDone;
                                            // Type 10 puts the sprite into carrier object
                                            // actionParams[index]: the two are linked both ways,
                                            // and the sprite is placed at the frame offset of the
                                            // carrier's sheet.
                                            case 10:
                                                {
                                                    Sprite carrier = objects[actionParams[index]];
                                                    sprite.linked = carrier;
                                                    carrier.linked = sprite;
                                                    sprite.attached = true;
                                                    sprite.dirty = true;
                                                    invalidateTile(tileIndexAt(sprite.x, sprite.y));
                                                    sprite.x = carrier.x + (spriteSheets[carrier.sheet].frameOffsetX(carrier.attrs[3]) << 8);
                                                    sprite.y = carrier.y + (spriteSheets[carrier.sheet].frameOffsetY(carrier.attrs[3]) << 8);
                                                    sprite.positionCached = false;
                                                    // Entering a carrier costs one move.
                                                    movesUsed++;
                                                    break actionFinished;
                                                }
                                            // Type 11 takes the sprite out of its carrier onto
                                            // tile (argX, argY). For example, column 5 and row 3
                                            // give x = 88 px (22528) and y = 28 px (7168).
                                            case 11:
                                                sprite.x = (argX << 4) + 8 << 8;
                                                sprite.y = (argY << 3) + 4 << 8;
                                                sprite.positionCached = false;
                                                tileFlagsMap[tileIndexAt(sprite.x, sprite.y)] |= 4;
                                                sprite.attached = false;
                                                sprite.dirty = true;
                                                // The carrier's link is cleared through
                                                // sprite.linked before that reference is dropped, so
                                                // the order of these two lines matters.
                                                sprite.linked.linked = null;
                                                sprite.linked = null;
                                                sprite.takeHit(0, actionParams[index], -1, 1, 0);
                                                if (sprite == activeUnit) {
                                                    movesUsed++;
                                                }
                                                break actionFinished;
                                            // Type 12 waits for the running special to finish. It
                                            // then ends the turn, unless keepTurn was set.
                                            case 12:
                                                if (specialFinished()) {
                                                    finishAction(index);
                                                    specialActive = false;
                                                    setCursorMode(2);
                                                    if (!keepTurn) {
                                                        hasFired = true;
                                                        turnOver = !startNextTurn();
                                                    }
                                                    keepTurn = false;
                                                }
                                                break actionDone;
                                            default:
                                                break actionDone;
                                        }
                                        // step the sprite towards its destination
                                        if (sprite.hasFlag(16)) {
                                            sprite.setFlag(128);
                                        }
                                        // Offsets from the destination in whole pixels; the sprite
                                        // moves against them.
                                        int offsetX = sprite.x - argX >> 8;
                                        int offsetY = sprite.y - argY >> 8;
                                        int speed = actionParams[index];
                                        // On the first tick the starting tile is recorded for
                                        // arrival and trigger tests, and redrawn.
                                        if (!sprite.hasFlag(16)) {
                                            lastTileIndex = tileIndexAt(sprite.x, sprite.y);
                                            invalidateTile(tileIndexAt(sprite.x, sprite.y));
                                            sprite.setFlag(16);
                                        }
                                        int remaining;
                                        // If isqrt throws, remaining becomes 0 and the sprite is
                                        // not moved this tick.
                                        try {
                                            remaining = isqrt(offsetX * offsetX + offsetY * offsetY);
                                        } catch (Throwable ex) {
                                            remaining = 0;
                                        }
                                        // The target unit slows down near its destination. For
                                        // example, speed 8 at 12 px is capped to 5, and below 5 px
                                        // it is capped to 1.
                                        if (sprite == targetUnit) {
                                            if (remaining < 5) {
                                                speed = speed < 1 ? speed : 1;
                                            } else if (remaining < 7) {
                                                speed = speed < 2 ? speed : 2;
                                            } else if (remaining < 10) {
                                                speed = speed < 3 ? speed : 3;
                                            } else if (remaining < 15) {
                                                speed = speed < 5 ? speed : 5;
                                            } else if (remaining < 20) {
                                                speed = speed < 7 ? speed : 7;
                                            }
                                        }
                                        // Moves speed pixels along the line. For example, an
                                        // offset of (30, 40) with speed 5 moves by 768 and 1024 (3
                                        // px and 4 px).
                                        if (remaining != 0) {
                                            sprite.positionCached = false;
                                            sprite.x -= (offsetX << 8) * speed / remaining;
                                            sprite.y -= (offsetY << 8) * speed / remaining;
                                        }
                                        int newOffsetX = sprite.x - argX >> 8;
                                        int newOffsetY = sprite.y - argY >> 8;
                                        // A tile counts as reached for a human when an offset
                                        // changes sign or both reach 0. For the computer, it is
                                        // reached when x is within 6 px of a tile centre and the
                                        // tile index has changed.
                                        if (humanTurn && (!sameSign(offsetX, newOffsetX) || !sameSign(offsetY, newOffsetY)
                                                || newOffsetX == 0 && newOffsetY == 0) || !humanTurn
                                                && ((sprite.x >> 8) % 16 - 8 >= 0 ? (sprite.x >> 8) % 16 - 8
                                                : -((sprite.x >> 8) % 16 - 8)) < 6 && ((sprite.y >> 8) % 8 - 4 >= 0
                                                ? (sprite.y >> 8) % 8 - 4 : -((sprite.y >> 8) % 8 - 4)) < 6
                                                && lastTileIndex != tileIndexAt(sprite.x, sprite.y)) {
                                            // The cost of the destination tile's terrain class is
                                            // charged to movesUsed. A human move more than 3000
                                            // after the last one calls onMove; a quicker one plays
                                            // a sound for units that report hasBonus.
                                            if (humanControl && activeUnit == sprite) {
                                                movesUsed += moveCosts[(tileFlagsMap[tileIndexAt(argX, argY)] & 0xff) >> 4];
                                                if (humanTurn) {
                                                    if (lastMoveTime != 0L && currentTime - lastMoveTime <= 3000L) {
                                                        if (activeUnit.hasBonus()) {
                                                            playSound(-2);
                                                        }
                                                    } else {
                                                        activeUnit.onMove();
                                                    }
                                                    lastMoveTime = currentTime;
                                                }
                                            }
                                            // The step runs from the centre of the previous tile
                                            // to the centre of the current one. For example, with
                                            // 20 tiles per row, tile 45 gives column 5 and row 2,
                                            // which is (88, 20) in pixels.
                                            Sprite mover = activeUnit;
                                            int previousTile = lastTileIndex;
                                            int currentTile = tileIndexAt(sprite.x, sprite.y);
                                            int fromTile = previousTile;
                                            Sprite triggerer = mover;
                                            int fromX = (fromTile % mapTilesWide << 4) + 8;
                                            int fromY = (fromTile / mapTilesWide << 3) + 4;
                                            int toX = (currentTile % mapTilesWide << 4) + 8;
                                            int toY = (currentTile / mapTilesWide << 3) + 4;
                                            // test the step against each trigger line segment
                                            for (int point = 0; point < pathPointCount; point++) {
                                                int lineX1 = pathPoints[point][0];
                                                int lineY1 = pathPoints[point][1];
                                                int lineX2 = pathPoints[point + 1][0];
                                                int lineY2 = pathPoints[point + 1][1];
                                                int segEndX = lineX2;
                                                int segStartY = lineY1;
                                                int segStartX = lineX1;
                                                int moveEndY = toY;
                                                int moveEndX = toX;
                                                int moveStartY = fromY;
                                                int moveStartX = fromX;
                                                // Both x extents are put in order (maxX and the
                                                // smaller moveEndX), and the step is rejected if its
                                                // x range and the segment's do not overlap.
                                                int moveDx = moveEndX - moveStartX;
                                                int segDx = segStartX - segEndX;
                                                int maxX;
                                                if (moveDx < 0) {
                                                    maxX = moveStartX;
                                                } else {
                                                    maxX = moveEndX;
                                                    moveEndX = moveStartX;
                                                }
                                                int crossing;
                                                intersect: {
                                                    if (segDx > 0) {
                                                        if (maxX < segEndX || segStartX < moveEndX) {
                                                            crossing = 0;
                                                            break intersect;
                                                        }
                                                    } else if (maxX < segStartX || segEndX < moveEndX) {
                                                        crossing = 0;
                                                        break intersect;
                                                    }
                                                    // The same overlap test is done on y.
                                                    int moveDy = moveEndY - moveStartY;
                                                    int segDy = segStartY - lineY2;
                                                    int maxY;
                                                    if (moveDy < 0) {
                                                        maxY = moveStartY;
                                                    } else {
                                                        maxY = moveEndY;
                                                        moveEndY = moveStartY;
                                                    }
                                                    if (segDy > 0) {
                                                        if (maxY < lineY2 || segStartY < moveEndY) {
                                                            crossing = 0;
                                                            break intersect;
                                                        }
                                                    } else if (maxY < segStartY || lineY2 < moveEndY) {
                                                        crossing = 0;
                                                        break intersect;
                                                    }
                                                    // A parametric crossing test: alpha and beta must
                                                    // both lie between 0 and the denominator, taking its
                                                    // sign into account, for the two segments to meet.
                                                    int startDx = moveStartX - segStartX;
                                                    int startDy = moveStartY - segStartY;
                                                    int alpha = segDy * startDx - segDx * startDy;
                                                    int denominator;
                                                    if ((denominator = moveDy * segDx - moveDx * segDy) > 0) {
                                                        if (alpha < 0 || alpha > denominator) {
                                                            crossing = 0;
                                                            break intersect;
                                                        }
                                                    } else if (alpha > 0 || alpha < denominator) {
                                                        crossing = 0;
                                                        break intersect;
                                                    }
                                                    int beta = moveDx * startDy - moveDy * startDx;
                                                    if (denominator > 0) {
                                                        if (beta < 0 || beta > denominator) {
                                                            crossing = 0;
                                                        } else {
                                                            // Inside this branch the denominator is positive, so
                                                            // the result is always 1 here; only the other branch
                                                            // can return -1, for a zero denominator.
                                                            crossing = denominator == 0 ? -1 : 1;
                                                        }
                                                    } else if (beta > 0 || beta < denominator) {
                                                        crossing = 0;
                                                    } else {
                                                        crossing = denominator == 0 ? -1 : 1;
                                                    }
                                                }
                                                int hitResult = crossing;
                                                point++;
                                                if (hitResult != 0) {
                                                    // Any crossing counts; a segment ending in a kind 3
                                                    // row triggers the active unit, even when another
                                                    // sprite is moving.
                                                    switch (pathPoints[point][2]) {
                                                        case 3:
                                                            triggerer.trigger();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            lastTileIndex = tileIndexAt(sprite.x, sprite.y);
                                            // After every computer step the target is chosen
                                            // again, so a closer attack target can take over
                                            // during the walk.
                                            if (!humanTurn && !dropMode) {
                                                selectTarget(findAttackTarget(aiUnit));
                                            }
                                            Sprite walker = sprite;
                                            // An active hazard within its trigger radius of the
                                            // walker sets flag 4 and clears flag 3. If the walker
                                            // is alive, the hazard moves onto it, spawns effect
                                            // 158 and records -(walker.attrs[3]) − 1 in attrs[6].
                                            for (int h = 0; h < hazardCount; h++) {
                                                Sprite hazard;
                                                if ((hazard = spriteSlots[slotOf(hazardTable[h][2])]).isActive()
                                                        && distance(hazard.x, hazard.y, walker.x, walker.y) < hazard.triggerRadius()) {
                                                    hazard.clearFlag(3);
                                                    hazard.setFlag(4);
                                                    if (walker.isActive()) {
                                                        hazard.setFlag(1024);
                                                        hazard.animState = 7;
                                                        hazard.x = walker.x;
                                                        hazard.y = walker.y;
                                                        hazard.params[3] = 5 + walker.effectIndex(h);
                                                        spawnEffect(158, hazard.params[3], hazard.x, hazard.y, 23);
                                                        hazard.attrs[6] = -walker.attrs[3] - 1;
                                                    }
                                                    hazard.attrs[11] = 0;
                                                }
                                            }
                                            // A computer unit whose type has auto-fire stops
                                            // walking as soon as it can hit its target. The whole
                                            // queue is emptied and the sprite marked as standing.
                                            if (!aiUsesCover && !dropMode && !humanTurn && unitAutoFire[sprite.attrs[3]] != 0
                                                    && aiUnit.attrs[4] != 3 && inRange(aiUnit, aiTarget) && aiUnit.canHit(aiTarget)) {
                                                actionTail = 0;
                                                actionHead = 0;
                                                sprite.clearFlag(16);
                                                tileFlagsMap[tileIndexAt(sprite.x, sprite.y)] |= 4;
                                                processingActions = false;
                                                // This break leaves the stepping loop itself, so the
                                                // end-of-queue turn checks below are skipped this
                                                // frame.
                                                break;
                                            }
                                        }
                                        trackSprite(sprite);
                                        // The same midpoint centring as at the start of AI
                                        // planning, applied as the computer unit walks.
                                        if (!dropMode && !humanTurn && aiTarget != null && (activeUnit.x - aiTarget.x >= 0
                                                ? activeUnit.x - aiTarget.x : -(activeUnit.x - aiTarget.x)) < 28416
                                                && (activeUnit.y - aiTarget.y >= 0 ? activeUnit.y - aiTarget.y
                                                : -(activeUnit.y - aiTarget.y)) < 28416
                                                && !cameraCentered) {
                                            int midX = activeUnit.x + (aiTarget.x - activeUnit.x >> 1);
                                            int midY = activeUnit.y + (aiTarget.y - activeUnit.y >> 1);
                                            int anchorX = midX;
                                            centerCamera(midX, midY, true, false);
                                            cameraCentered = true;
                                        }
                                        // When either offset crosses zero or both reach zero, the
                                        // sprite snaps to the destination and the move finishes.
                                        if (!sameSign(offsetX, newOffsetX) && offsetX != 0 && newOffsetX != 0
                                                || !sameSign(offsetY, newOffsetY) && offsetY != 0 && newOffsetY != 0
                                                || newOffsetX == 0 && newOffsetY == 0) {
                                            sprite.x = argX;
                                            sprite.y = argY;
                                            finishAction(index);
                                            // In drop mode, a sprite that left through the top
                                            // re-enters 24 px below the map and is moved back to 4
                                            // px above its bottom edge.
                                            if (dropMode && sprite.y < 0) {
                                                sprite.y = mapPixelHeight + 24 << 8;
                                                queueAction(3, sprite, sprite.x, mapPixelHeight - 4 << 8, 0, sprite.attrs[12]);
                                            }
                                            // A computer move that ended with the queue empty and
                                            // a cover point chosen sends the unit on into the
                                            // cover object.
                                            if (!humanTurn && aiCoverX >= 0 && actionHead == actionTail && pathResult == 1) {
                                                aiUnit.moveTo(aiCoverX, aiCoverY);
                                            }
                                            sprite.clearFlag(16);
                                            if (sprite.isActive()) {
                                                tileFlagsMap[tileIndexAt(sprite.x, sprite.y)] |= 4;
                                            }
                                        }
                                        break actionDone;
                                    }
                                    // Reached only by breaking actionFinished.
                                    finishAction(index);
                                }
                                if (blockingAction == index) {
                                    runCount = 0;
                                }
                                // With flag 1 and no blocking index, stepping stops after this
                                // action; otherwise it moves to the next slot, wrapping after slot
                                // 49.
                                if (blockingAction >= 0 || (flags & 1) == 0) {
                                    index = index + 1 < 50 ? index + 1 : 0;
                                    continue;
                                }
                            }
                        }
                        processingActions = false;
                        // When this frame emptied the queue, a human unit out of moves and shots
                        // ends its turn, and a computer in drop mode with no unit search pending
                        // moves to the next unit.
                        if (ranAny != 0 && actionHead == actionTail) {
                            if (activeUnit != null && activeUnit.attrs[7] - movesUsed <= 0 && humanTurn && !endTurnRequested
                                    && shotsLeft <= 0) {
                                turnOver = !startNextTurn();
                            } else if (dropMode && !humanTurn && !needUnitSelection) {
                                turnOver = !pickNextUnit();
                            }
                        }
                        break;
                    }
                    // The empty box is reset before redraws so that renderMode 4 repaints only
                    // what changed this frame.
                    dirtyMinX = 1000;
                    dirtyMaxX = -1000;
                    dirtyMinY = 1000;
                    dirtyMaxY = -1000;
                    redrawnVehicleCount = 0;
                    // One pass over all sprites: type 0 sprites are cleared from their slot and
                    // list entry and counted; the others redraw when needed.
                    for (int s = 0; s < spriteCount; s++) {
                        Sprite entry;
                        if ((entry = allSprites[s]) != cursor && entry != null) {
                            if (entry.type == 0) {
                                for (int slot = 0; slot < 165; slot++) {
                                    if (spriteSlots[slot] == entry) {
                                        spriteSlots[slot] = null;
                                        break;
                                    }
                                }
                                allSprites[s] = null;
                                removedSprites++;
                                continue;
                            }
                            // A vehicle (type 14) is redrawn when either of its two parts is
                            // dirty.
                            if (entry.type == 14) {
                                for (int partIndex = 0; partIndex < 2; partIndex++) {
                                    Sprite part;
                                    if ((part = entry.getPart(partIndex)) != null && part.dirty) {
                                        entry.dirty = true;
                                        break;
                                    }
                                }
                            }
                            // Redraws happen for dirty sprites, for state bit 0x200000, for type
                            // 10 while the computer plays, for type 16 with flag 1088, and for
                            // type 14 with attrs[34] above 0 or flag 1112. Redrawn vehicles are
                            // also listed.
                            if (entry.dirty || (entry.stateFlags & 0x200000) != 0 || entry.type == 10 && !humanControl
                                    || entry.type == 16 && entry.hasFlag(1088)
                                    || entry.type == 14 && (entry.attrs[34] > 0 || entry.hasFlag(1112))) {
                                if (entry.type == 14) {
                                    redrawnVehicles[redrawnVehicleCount++] = entry;
                                }
                                entry.redraw();
                            }
                        }
                    }
                    // If no sprite widened the box, the width passed here is -1999.
                    if (renderMode == 4) {
                        repaintArea(dirtyMinX, dirtyMinY, dirtyMaxX - dirtyMinX + 1, dirtyMaxY - dirtyMinY + 1);
                    }
                    updateEffects();
                    for (int s = 0; s < Sprite.animatedCount; s++) {
                        Sprite.animated[s].animate();
                    }
                    // Cursor upkeep is skipped while cursor state bit 0x40000 or 0x80000 is set,
                    // and when the turn is over.
                    if ((cursor.stateFlags & 0x40000) == 0 && (cursor.stateFlags & 0x80000) == 0 && !turnOver) {
                        if (cursorMode == 1 && humanTurn) {
                            trackSprite(activeUnit);
                        } else if (actionTail == actionHead) {
                            cursor.reset();
                            if (cursorMode == 0 || cursorMode == 4) {
                                followSprite(Sprite.focusSprite);
                            }
                            Sprite.highlightIndex = -1;
                            // Outside walk and aim modes, the first vehicle or type-16 object with
                            // attrs[1] == 7 lying within 16 px horizontally and 8 px vertically of
                            // the cursor is highlighted, unless it has flag 4100.
                            if (cursorMode != 1 && cursorMode != 2) {
                                for (int o = 0; o < objectCount; o++) {
                                    Sprite object;
                                    if (((object = objects[o]).type == 14 || object.type == 16 && object.attrs[1] == 7)
                                            && !object.hasFlag(4100)) {
                                        Sprite cursorSprite = cursor;
                                        Sprite candidate = object;
                                        Sprite pointer = cursorSprite;
                                        if (((cursorSprite.x - candidate.x >= 0 ? pointer.x - candidate.x
                                                : -(pointer.x - candidate.x))
                                                < 4096 && (pointer.y - candidate.y >= 0 ? pointer.y - candidate.y
                                                : -(pointer.y - candidate.y)) < 2048
                                                ? 1 : 0) != 0) {
                                            Sprite.highlightIndex = o;
                                            break;
                                        }
                                    }
                                }
                            }
                            cursorOverObject = false;
                            if (cursorMode == 0 || cursorMode == 4) {
                                // In special mode, weapons 1 and 4 show icon 3 only on tiles that
                                // are not blocked and have a non-zero move cost, and icon 1
                                // elsewhere; other weapons always show icon 3.
                                if (cursorMode == 4) {
                                    int tile = tileIndexAt(cursor.x, cursor.y);
                                    cursor.setIcon(selectedWeapon != 4 && selectedWeapon != 1
                                            || !isBlocked(tile) && moveCosts[(tileFlagsMap[tile] & 0xff) >> 4] > 0 ? 3 : 1);
                                } else {
                                    cursor.setIcon(0);
                                }
                                if (Sprite.highlightIndex >= 0) {
                                    cursorOverObject = true;
                                }
                            }
                        }
                    }
                    // Closes the gaps by pulling later entries down. For example, [A, _, B, _, C]
                    // with 2 removed becomes [A, B, C], with spriteCount going from 5 to 3.
                    if (removedSprites > 0) {
                        // close the gaps left by removed sprites
                        int next = 0;
                        for (int s = 0; s < spriteCount; s++) {
                            if (allSprites[s] == null) {
                                if (next <= s) {
                                    next = s + 1;
                                }
                                for (; next < spriteCount && allSprites[next] == null; next++) {}
                                if (next == spriteCount) {
                                    break;
                                }
                                allSprites[s] = allSprites[next];
                                allSprites[next] = null;
                            }
                        }
                        spriteCount -= removedSprites;
                    }
                    // On computer turns the ambient sprite shows sheet 49, frame 0.
                    if (!humanTurn) {
                        ambientSprite.sheet = 49;
                        ambientSprite.setFrame(0);
                    }
                    if (impactTimer >= 0) {
                        impactTimer -= lastFrameTime;
                    }
                    countdown--;
                    if (hintTimer >= 0) {
                        hintTimer -= lastFrameTime;
                    }
                    int slideTarget;
                    // The special bar appears when the human has enough points for specialCost and
                    // a shot to spare, without having fired. On its first appearance, event 518
                    // runs and the bar is refreshed.
                    if (!hasFired && specialPoints[currentPlayer] >= specialCost && humanTurn
                            && (shotsLeft > 0 && activeUnit.hasBonus() || shotsLeft > 1) && cursorMode != 4) {
                        if (specialState == 0 && actionTail == actionHead) {
                            triggerEvent(518);
                            specialState = 1;
                            refreshSpecialBar();
                        }
                        slideTarget = specialMenuOpen ? 0 : 1;
                    } else {
                        slideTarget = -16;
                    }
                    int slideFixed;
                    // The bar moves 12 × lastFrameTime towards its target and stops exactly on it.
                    // For example, with 50 per frame, going from -4096 to 256 takes 8 frames.
                    if ((slideFixed = slideTarget << 8) != specialSlide) {
                        int step = 12 * lastFrameTime;
                        if (specialSlide > slideFixed) {
                            if ((specialSlide -= step) <= slideFixed) {
                                specialSlide = slideFixed;
                                // Reaching a lower position closes the menu flag, unless it is
                                // open and the points still cover the cost.
                                if (specialPoints[currentPlayer] < specialCost || !specialMenuOpen) {
                                    specialMenuOpen = false;
                                }
                            }
                        } else if ((specialSlide += step) > slideFixed) {
                            specialSlide = slideFixed;
                        }
                    }
                    updateHud();
                    updateAudio();
                    // A pending state other than -1 replaces gameState here, after all of this
                    // frame's gameplay work.
                    if (nextGameState != -1) {
                        gameState = nextGameState;
                        nextGameState = 0;
                    }
                    // A queued alert plays sound 17 only if the volume is above 0, and the flag
                    // stays set until it can play.
                    if (playAlert && soundVolume > 0) {
                        playAlert = false;
                        playSound(17);
                    }
                    break;
                }
            case 1:
                updateMenu();
                break;
            // End-of-level screen. Input is accepted unless one of the listed dialogs is up, and
            // for dialog 21 only once a choice has been made; this state never reaches the camera
            // code.
            case 11:
                if (dialogId != 60 && dialogId != 48 && dialogId != 7 && dialogId != 54 && dialogId != 55 && dialogId != 55
                        && (dialogId != 21 || dialogChoice != -1)) {
                    if ((keysPressed & 0x814020) != 0) {
                        // After a win, choice 2 goes to screen 18 when a bonus was unlocked, or
                        // otherwise to screen 31 with a return to screen 24 (drop mode) or 12.
                        if (levelWon) {
                            if (endChoice == 2) {
                                if (bonusUnlocked) {
                                    bonusUnlocked = false;
                                    setScreen(18);
                                    return;
                                }
                                setScreen(31);
                                returnScreen = dropMode ? 24 : 12;
                                return;
                            }
                            setScreen(31);
                            // If the won level is the furthest reached in a campaign other than 3,
                            // and advancing would pass that campaign's level count, the player
                            // goes to screen 26 when returning to 12, and to screen 11 otherwise.
                            if (currentCampaign != 3
                                    && currentLevel == campaignFirstLevel[currentCampaign] + campaignProgress[currentCampaign] - 1
                                    && campaignProgress[currentCampaign] + 1 > campaignLevelCounts[currentCampaign]) {
                                if (returnScreen == 12) {
                                    setScreen(26);
                                    return;
                                }
                                setScreen(11);
                                return;
                            }
                            // Otherwise the next level is the furthest unlocked one in the
                            // campaign, and statistic 5 is raised by one, up to one below its
                            // limit.
                            nextLevel = campaignFirstLevel[currentCampaign] + campaignProgress[currentCampaign] - 1;
                            if (statistics[5] < statisticLimit(5) - 1) {
                                statistics[5]++;
                            }
                            returnScreen = 24;
                            return;
                        }
                        // After a loss, the same level is replayed. A rating of 3 or more above
                        // the lowest difficulty shows dialog 49, any other case dialog 43, and
                        // statistic 6 is reset.
                        if (endChoice == 2) {
                            returnScreen = 12;
                        } else {
                            returnScreen = 24;
                        }
                        nextLevel = currentLevel;
                        if (levelRating >= 3 && difficulty > 0) {
                            showDialog(49, 37, 38);
                        } else {
                            showDialog(43, 16, 11);
                        }
                        statistics[6] = 0;
                    }
                    return;
                }
                return;
            default:
                break;
        }
        // When the camera is not easing, updateCamera runs alone; otherwise the camera is moved
        // one eased step towards cameraTargetX and cameraTargetY first.
        if (!cameraMoving) {
            updateCamera();
        } else {
            int oldX = camera.x;
            int oldY = camera.y;
            if (cameraTargetX >= 0 && cameraMoving) {
                // Step sizes come from the fixed-point gap between the target and the point 64
                // pixels (16384) inside the camera's position.
                int stepX = easeStep(cameraTargetX - (-camera.x + 16384));
                int stepY = easeStep(cameraTargetY - (-camera.y + 16384));
                // The offsets are the pixel gaps still to close. x closes towards
                // cameraOffsetTargetX and y towards 0, and neither may overshoot.
                cameraOffsetX = 64 - (camera.x + cameraTargetX >> 8);
                cameraOffsetY = 64 - (camera.y + cameraTargetY >> 8);
                if (cameraOffsetX < cameraOffsetTargetX) {
                    if ((cameraOffsetX += stepX) > cameraOffsetTargetX) {
                        cameraOffsetX = cameraOffsetTargetX;
                    }
                } else if (cameraOffsetX > cameraOffsetTargetX && (cameraOffsetX -= stepX) < cameraOffsetTargetX) {
                    cameraOffsetX = cameraOffsetTargetX;
                }
                if (cameraOffsetY < 0) {
                    if ((cameraOffsetY += stepY) > 0) {
                        cameraOffsetY = 0;
                    }
                } else if (cameraOffsetY > 0 && (cameraOffsetY -= stepY) < 0) {
                    cameraOffsetY = 0;
                }
                // The camera is rebuilt from the target and the remaining offset, so the target is
                // framed once both offsets reach their goals.
                camera.x = -cameraTargetX + (64 - cameraOffsetX << 8);
                camera.y = -cameraTargetY + (64 - cameraOffsetY << 8);
            }
            updateCamera();
            // Easing stops, and the target is cleared to -1, on the first frame the camera's
            // whole-pixel position does not change.
            if (!(cameraMoving = cameraMoving && (oldX >> 8 != camera.x >> 8 || oldY >> 8 != camera.y >> 8))) {
                cameraTargetX = -1;
            }
        }
        // The pause key, or the frame on which the idle countdown reaches 0, opens screen 6 when
        // canPause allows.
        if (((keysPressed & 0x10000) != 0 || idleCountdown == 0) && canPause()) {
            setScreen(6);
        }
    }
}
