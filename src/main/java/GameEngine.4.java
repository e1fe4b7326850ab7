/*
 * Runs a tile-map game on a MIDP Canvas, with all state held in static fields shared by every
 * method. A script interpreter reads timed command records from scriptData and dispatches them to
 * the camera, the dialog queue, sprite notifications, switch bits, time limits and cutscenes;
 * updateScripts drives it once per call and first feeds queued dialog to the screen. Movement and
 * collision tests map 8-bit fixed-point positions onto 32×16-pixel tiles and walk per-cell unit
 * lists. An 80-slot effect pool, hit/combo/achievement counters stored in saveData, and angle,
 * distance and random helpers complete the engine.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
    private static int[] workTable;
    private static int[] workTable2;
    private static int[][] matrix;
    /**
     * Bit set of areas to repaint; -1 sets every bit, and handleCommand ORs in 0xc00 when a dialog
     * closes.
     */
    private static int redrawFlags;
    static Screen[] widgets;
    private static Screen mainScreen;
    private static Screen overlayScreen;
    private static Screen dialogScreen;
    /**
     * State of the linear congruential generator that randomInt advances in place, so each draw
     * changes every later result.
     */
    static int randomSeed;
    private static String statusText;
    static String titleText;
    private static boolean initialized;
    static int gameMode;
    private static boolean keyLocked;
    private static boolean loaded;
    private static Exception lastError;
    static Image spriteSheet;
    static Graphics defaultGraphics;
    private static Graphics screenGraphics;
    public static int frameCounter;
    private static int tickCounter;
    private static Unit[] linkUnits;
    private static long frameTime;
    static int randomMode;
    private static Unit focusUnit;
    static int loadedScene;
    private static int scrollTimer;
    private static boolean dialogShown;
    private static boolean dialogClosed;
    private static boolean textDone;
    private static boolean textSkipped;
    private static int dialogColor;
    private static int cameraDelay;
    private static int selectedValue;
    private static int effectSlotCount;
    /**
     * Script bytecode: each record is a two-byte trigger time, a one-byte command count, then that
     * many commands, each a one-byte id followed by its parameters.
     */
    private static byte[] scriptData;
    /**
     * Per-script step counters, raised once per processEvents pass; a record runs when its counter
     * equals the record's trigger time, and the counter is never reset between records, so trigger
     * times count from the script's start.
     */
    private static int[] scriptTimers;
    private static byte[] scriptFlags;
    /**
     * Start offset of the record each script ran most recently.
     */
    private static int[] scriptLastPos;
    /**
     * Offset of each script's next record in scriptData, or -1 once the script has run past
     * scriptEnd.
     */
    private static int[] scriptPos;
    /**
     * Offset at which each script's data stops; once scriptOffset reaches it, the script is marked
     * ended.
     */
    private static int[] scriptEnd;
    private static Unit[] scriptActors;
    private static Unit[] scriptEffects;
    private static int scriptCount;
    /**
     * Scripts are addressed as scriptBase + i for i below scriptCount, so the per-script arrays
     * must hold at least scriptBase + scriptCount entries.
     */
    private static int scriptBase;
    private static boolean scriptsRunning;
    /**
     * Set while a command 100 is being retried; it stops processEvents from moving on to later
     * scripts in the same pass.
     */
    private static boolean scriptWaiting;
    /**
     * Read cursor shared by the command decoder; every parameter read advances it.
     */
    private static int scriptOffset;
    /**
     * Number of entries queued in dialogTextIds/dialogPortraits; updateScripts resets it to 0
     * after showing them.
     */
    private static int dialogQueueLength;
    private static int dialogIndex;
    private static short[] dialogPortraits;
    private static short[] dialogTextIds;
    private static byte[] miscBytes;
    private static int[] counters;
    /**
     * Pool of 80 effect slots; a null entry is a free slot.
     */
    private static Unit[] effects;
    /**
     * Per-slot flags: bit 1 must be set for drawEffects to draw the effect, bit 2 makes
     * updateEffects animate it, bit 4 frees the slot once its animation finishes.
     */
    private static int[] effectFlags;
    /**
     * Round-robin cursor used only when no slot is free; starting at -1 makes slot 0 the first one
     * reused.
     */
    private static int lastEffectSlot;
    /**
     * Entries equal to -1 mark removed slots that compactIndex skips when counting.
     */
    private static int[] slotMap;
    static int[][] actionList;
    private static int actionCount;
    private static boolean comboActive;
    public static int hitCount;
    public static int bonusHitCount;
    private static int altHitCount;
    public static int scoreValue;
    private static boolean perfectRun;
    private static boolean hitRegistered;
    private static boolean bonusAwarded;
    static int combo;
    static int comboTimer;
    private static byte[] unlockFlags;
    private static int achievementCount;
    private static int unlockCount;
    private static byte[][] rankThresholds;
    static int[][] positionTable;
    private static byte[] terrainPassability;
    public static Unit player;
    public static int elapsedSeconds;
    public static long startTime;
    private static int cameraPos;
    private static int cameraTarget;
    private static int cameraWait;
    static int state;
    static int difficulty;
    private static boolean cutscenePaused;
    private static Unit cameraAnchor;
    private static boolean levelCleared;
    static boolean demoMode;
    static boolean practiceMode;
    private static Unit selectedEffect;
    private static int[] playerStats;
    public static int turnMode;
    public static int turnNumber;
    private static boolean endingPending;
    public static boolean endingReached;
    private static boolean inputLocked;
    private static int pendingDialogs;
    public static boolean storyMode;
    private static int popupTimer;
    private static byte[] popupText;
    private static int popupTextId;
    private static int popupDuration;
    private static int popupState;
    private static int popupIcon;
    private static Screen popupScreen;
    private static boolean popupClosed;
    /**
     * One bit per switch id, toggled by script command 110.
     */
    private static int switchFlags;
    /**
     * Per-tile collision bytes; only bit 7 is read here.
     */
    private static byte[] collisionMap;
    /**
     * Per-tile attributes: bit value 4 is the mark tested by isTileMarked, and the high nibble is
     * the terrain type looked up in terrainPassability.
     */
    static byte[] tileAttributes;
    static int mapWidth;
    static int mapHeight;
    private static String[] messageTexts;
    private static int messageCount;
    private static byte[] cutsceneData;
    private static int nextCutscene;
    static boolean replayMode;
    private static int[][] messageParams;
    private static boolean sceneChangePending;
    static Unit[] mapUnits;
    /**
     * Linked lists of mapUnits indices per tile: cellHeads gives the first index for a tile,
     * nextInCell the following one, and -1 ends a list.
     */
    static short[] nextInCell;
    static short[] cellHeads;
    private static Unit[] actors;
    private static int actorCount;
    private static Unit[] props;
    private static int propCount;
    static Unit[] levelUnits;
    static int unitPoolSize;
    static Unit[] unitPool;
    /**
     * Persistent bytes: index 15 + difficulty holds the best combo, and 36 + stage * 3 +
     * difficulty holds a per-stage, per-difficulty byte whose bit 0 is the unlock flag and whose
     * bits 2 and up hold the rank.
     */
    static byte[] saveData;
    private static int timeLimit;
    /**
     * Target of fillGradientRect; it starts as null and must be assigned before any gradient is
     * drawn.
     */
    private static Graphics gradientGraphics = null;
    private static MIDlet midlet;
    /**
     * Number of steps in the arctangent table; atan2 scales the smaller-over-larger coordinate
     * ratio by this value to get a table index.
     */
    private static int atanResolution = 256;
    private static Random random;
    private static int[] atanTable;
    /**
     * These four constants are computed when the class is initialized, before atan2 first builds
     * its table from them.
     */
    private static int angle90 = degreesToAngle(90);
    private static int angle180 = degreesToAngle(180);
    private static int angle270 = degreesToAngle(270);
    private static int angle360 = degreesToAngle(360);

    // Runs one step of every active script; returns true once all scripts have ended.
    static boolean processEvents() {
        // Starts true in each pass and is ANDed with every script's finished state, so it stays
        // true only if all scripts had already ended when the pass began.
        boolean stateFlags;
        do {
            stateFlags = true;

            if (scriptsRunning && !cutscenePaused && !demoMode) {
                // With scripts running, the camera must reach its target before any script steps;
                // the loop only ends when mapRelatedCheck brings cameraPos to cameraTarget, and it
                // requests a full redraw on each turn.
                while (cameraPos != cameraTarget) {
                    redrawFlags = -1;
                    mapRelatedCheck();
                }

                pathFindingRelated();
            }

            for (int i = 0; i < scriptCount; i++) {
                // Snapshot of the accumulated result before this script, combined with its own
                // state at the end of the iteration.
                boolean isStateDone = stateFlags;
                int eventIndex = scriptBase + i;

                // Record start kept so that a waiting command 100 can rewind the script to it.
                int count = scriptPos[eventIndex];

                if (scriptActors[eventIndex] != null) {
                    scriptActors[eventIndex].update();
                    scriptActors[eventIndex].checkVisibility();
                }

                if (scriptEffects[eventIndex] != null) {
                    scriptEffects[eventIndex].update();
                    scriptEffects[eventIndex].checkVisibility();
                }

                boolean finished;
                if (scriptPos[eventIndex] == -1) {
                    finished = true;
                } else {
                    // Ticks before comparing, so a record with trigger time 1 runs on the script's
                    // first pass.
                    scriptTimers[eventIndex]++;
                    short triggerTime = byteArrayToShort(scriptData, scriptPos[eventIndex]);
                    scriptStep: {
                        if (scriptTimers[eventIndex] == triggerTime) {
                            // Skips the two-byte trigger time; the next byte is the number of
                            // commands in this record.
                            scriptOffset = scriptPos[eventIndex] + 2;
                            int commandCount = scriptData[scriptOffset++] & 255;

                            for (int commandIndex = 0; commandIndex < commandCount; ++commandIndex) {
                                int commandId = scriptData[scriptOffset++] & 255;
                                int param1;
                                int param2;
                                int param3;
                                switch (commandId) {
                                    // Moves the camera anchor to the negated coordinates in fixed
                                    // point, but only while state is 110; otherwise the two
                                    // parameters are read and dropped.
                                    case 11 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();

                                        if (state == 110) {
                                            cameraAnchor.xPos = -(param1 << 8);
                                            cameraAnchor.yPos = -(param2 << 8);
                                        }
                                    }
                                    case 14 -> {
                                        param1 = readInt_2_bytes();
                                        // Looks up the level unit by type and scrolls to it;
                                        // cameraWait takes the delay last set by command 15, so a
                                        // 15 must come earlier for a nonzero delay to apply.
                                        Unit unit = levelUnits[findUnitByType(param1)];
                                        setScrollTarget(unit.xPos, unit.yPos, false, true);
                                        cameraWait = cameraDelay;
                                    }
                                    case 15 -> {
                                        cameraDelay = readInt_2_bytes();
                                    }
                                    case 22 -> {
                                        param1 = scriptData[scriptOffset++] & 255;
                                        scriptActors[eventIndex].setAnimation(param1);
                                    }
                                    case 34 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        notifySprites(param1, param2, -1, -1);
                                    }
                                    // Commands 34–36 differ only in how many parameters they read;
                                    // any parameter not given reaches notifySprites as -1.
                                    case 35 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        param3 = readInt_2_bytes();
                                        notifySprites(param1, param2, param3, -1);
                                    }
                                    case 36 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        param3 = readInt_2_bytes();
                                        int param4 = readInt_2_bytes();
                                        notifySprites(param1, param2, param3, param4);
                                    }
                                    // Commands 37–39 likewise forward one to three parameters to
                                    // handleCommand, filling the rest with -1.
                                    case 37 -> {
                                        param1 = readInt_2_bytes();
                                        handleCommand(param1, -1, -1);
                                    }
                                    case 38 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        handleCommand(param1, param2, -1);
                                    }
                                    case 39 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        param3 = readInt_2_bytes();
                                        handleCommand(param1, param2, param3);
                                    }
                                    case 42 -> {
                                        param1 = scriptData[scriptOffset++] & 255;
                                        scriptEffects[eventIndex].setAnimation(param1);
                                    }
                                    case 100 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = scriptData[scriptOffset++] & 255;
                                        if (param1 < 0 && (!scriptsRunning || !scriptWaiting && scriptsRunning)) {
                                            // wait: rewind this script so the command runs again next step
                                            scriptWaiting = true;
                                            scriptPos[eventIndex] = count;
                                            // Undoes this pass's tick so that on the next pass the
                                            // counter again equals the trigger time and the record
                                            // runs again from its start.
                                            --scriptTimers[eventIndex];
                                            break scriptStep;
                                        }

                                        // Once the wait ends, both flags are cleared; clearing
                                        // scriptsRunning also ends the outer do-while loop of this
                                        // method.
                                        if (scriptWaiting) {
                                            scriptWaiting = false;
                                            scriptsRunning = false;
                                        }

                                        // Queues the dialog text id param1 with portrait param2; a
                                        // negative id closes the dialog instead.
                                        handleCommand(2, param1, param2);
                                    }
                                    case 101 -> {
                                        param1 = readInt_2_bytes();
                                        handleCommand(0, param1, -1);
                                    }
                                    case 102 -> {
                                        param1 = readInt_2_bytes();
                                        handleCommand(31, param1, -1);
                                    }
                                    case 105 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        // Appends a message built from text param1; messageCount
                                        // grows without a bound check here, so the scripts must
                                        // stay within the capacity of messageTexts and
                                        // messageParams.
                                        messageTexts[messageCount] = new String(loadText(param1));
                                        messageParams[messageCount][0] = 49;
                                        setUnitMoveRange(messageCount, param2);
                                        ++messageCount;
                                    }
                                    case 106 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        param3 = readInt_2_bytes();
                                        // Parameters are in pixels and are shifted into fixed
                                        // point; for example (64, 32) becomes tile column 2, row
                                        // 2.
                                        int index = tileIndexAt(param1 << 8, param2 << 8);
                                        setCellHasItem(index, param3);
                                    }
                                    case 107 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        setUnitMoveRange(param1, param2);
                                    }
                                    case 108 -> {
                                        if (endingPending) {
                                            endingReached = true;
                                            cutsceneData = null;
                                        }

                                        endScene();
                                    }
                                    case 109 -> {
                                        param1 = readInt_2_bytes();
                                        param2 = readInt_2_bytes();
                                        param3 = scriptData[scriptOffset++] & 255;
                                        // Slot param1 holds the linked level unit, or null when
                                        // param2 ≤ 0; slot param1 + 5 always gets a new marker
                                        // unit whose frame is 3 + param3.
                                        linkUnits[param1] = param2 <= 0 ? null : levelUnits[findUnitByType(param2)];
                                        linkUnits[param1 + 5] = new Unit(1, null, 52, 0, 0, 12000);
                                        linkUnits[param1 + 5].setFrame(3 + param3);
                                    }
                                    case 110 -> {
                                        param1 = readInt_2_bytes();
                                        // For example param1 = 3 gives mask 8; the command flips
                                        // that bit whatever its previous value.
                                        int mask = 1 << param1;
                                        if ((switchFlags & mask) == 0) {
                                            switchFlags |= mask;
                                        } else {
                                            switchFlags &= ~mask;
                                        }

                                        redrawFlags = -1;
                                    }
                                    case 111 -> {
                                        // The four-byte limit is read without moving the cursor,
                                        // so the offset is advanced by hand.
                                        timeLimit = byteArrayToInt(scriptData, scriptOffset);
                                        scriptOffset += 4;
                                        resetState2();
                                    }
                                    case 112 -> {
                                        param1 = readInt_2_bytes();
                                        nextCutscene = param1;
                                        // Any positive id starts its cutscene, except that id 852
                                        // is dropped (and cutsceneData cleared) when a player
                                        // exists, player.stats[7] is at most turnNumber, storyMode
                                        // is on, the level isn't cleared and no dialogs are
                                        // pending; sceneChangePending is set in every case.
                                        if (param1 > 0 && (param1 != 852 || player == null
                                                || player.stats[7] - turnNumber > 0 || !storyMode || levelCleared
                                                || pendingDialogs > 0)) {
                                            startCutscene(param1);
                                        } else {
                                            cutsceneData = null;
                                        }

                                        sceneChangePending = true;
                                    }
                                    // Unknown ids read no parameters, so any id that carries
                                    // parameters must be handled above or its parameter bytes
                                    // would be decoded as commands.
                                    default -> {
                                    }
                                }
                            }

                            scriptLastPos[eventIndex] = scriptPos[eventIndex];
                            // A record ending exactly at scriptEnd also ends the script; the
                            // script is reported finished only on the next pass.
                            if (scriptOffset >= scriptEnd[eventIndex]) {
                                scriptPos[eventIndex] = -1;
                            } else {
                                scriptPos[eventIndex] = scriptOffset;
                            }
                        }
                    }
                    // Reached both when a record ran and when it wasn't due yet; the break at the
                    // wait also lands here.
                    finished = false;
                }

                stateFlags = isStateDone & finished;
                // A waiting script stops the pass, so scripts after it don't step until the wait
                // is resolved.
                if (scriptWaiting) {
                    break;
                }
            }
        } while (scriptsRunning && !stateFlags);

        // Clearing scriptsRunning makes the next call skip the camera catch-up until something
        // sets the flag again.
        scriptsRunning = false;
        for (int i = 0; i < actorCount; i++) {
            actors[i].checkVisibility();
        }

        return stateFlags;
    }

    /**
     * Shows queued dialog before stepping scripts; when showDialog leaves state other than 110,
     * the dialog is closed, dialogIndex advances and state returns to 110 with portraits reloaded.
     */
    private static void updateScripts() {
        if (dialogIndex < dialogQueueLength) {
            if (loadedScene == -1) {
                loadPortraits();
            }
            showDialog();
            if (state != 110) {
                closeDialog();
                dialogIndex++;
                changeState(110);
                loadPortraits();
            }
        }
        // The queue is emptied before processEvents runs, so dialog commands issued by scripts in
        // this step are kept for the next call.
        dialogQueueLength = 0;
        // markMapComplete runs only on a call where every script has already ended.
        if (processEvents()) {
            markMapComplete();
        }
    }

    // Draws the script effects, lower layers first.
    private static void drawScriptEffects(boolean ignored) {
        // Two passes split effects into layers below 6 and layers 6 and up; within each band they
        // draw in slot order.
        for (int i = 0; i < effectSlotCount; i++) {
            Unit effect;
            if ((effect = scriptEffects[i]) != null && effect.layer < 6) {
                effect.draw();
            }
        }
        for (int i = 0; i < effectSlotCount; i++) {
            Unit effect;
            if ((effect = scriptEffects[i]) != null && effect.layer >= 6) {
                effect.draw();
            }
        }
    }

    private static void handleCommand(int command, int param1, int param2) {
        // Ids 38–47 spawn event types 0–9 at the pixel position shifted into fixed point; the
        // later checks don't match these ids, so nothing else happens.
        if (command >= 38 && command <= 47) {
            spawnEvent(-1, command - 38, param1 << 8, param2 << 8);
        }
        if (command == 54) {
            inputLocked = true;
            return;
        }
        if (command == 53) {
            inputLocked = false;
            return;
        }
        if (command == 55) {
            // Picks param1 when playerStats[0] is at least 6, otherwise param2.
            selectedValue = playerStats[0] >= 6 ? param1 : param2;
            return;
        }
        if (command == 50) {
            int found = -1;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].type == param1) {
                    found = i;
                    break;
                }
            }
            actors[found].variant = (byte) param2;
            return;
        }
        if (command == 36) {
            setFade(true, 0);
            return;
        }
        if (command == 56) {
            setFade(true, param1);
            return;
        }
        if (command == 37) {
            setFade(false, 0);
            return;
        }
        if (command == 0) {
            // Sets the same portrait for every slot from the current queue length up to index 19,
            // so dialog queued later without its own portrait uses it.
            for (int i = dialogQueueLength; i < 20; i++) {
                dialogPortraits[i] = (short) param1;
            }
        } else if (command == 2) {
            // A negative text id closes the dialog, drops the queue and requests a redraw of the
            // 0xc00 areas.
            if (param1 < 0) {
                closeDialog();
                dialogQueueLength = 0;
                redrawFlags |= 0xc00;
                return;
            }
            // Appends to the queue and resets the per-dialog display state; dialogIndex restarts
            // at 0 so updateScripts shows from the first entry.
            dialogTextIds[dialogQueueLength] = (short) param1;
            dialogPortraits[dialogQueueLength] = (short) param2;
            textDone = false;
            textSkipped = false;
            dialogQueueLength++;
            dialogIndex = 0;
            dialogColor = 251;
            scrollTimer = 0;
            dialogShown = false;
            dialogClosed = false;
            playSound(3);
        }
    }

    /**
     * Only the first unit of the given type receives the command; the return value is true when
     * none matched.
     */
    private static boolean notifyList(Unit[] units, int count, int type, int action, int param2, int param3) {
        for (int i = 0; i < count; ++i) {
            if (units[i] != null && units[i].type == type) {
                units[i].executeCommand(action, param2, param3);
                return false;
            }
        }

        return true;
    }

    static void notifySprites(int unitType, int action, int param2, int param3) {
        // Props are searched only when no actor of that type exists, so a type found among actors
        // never reaches props.
        if (notifyList(actors, actorCount, unitType, action, param2, param3)) {
            notifyList(props, propCount, unitType, action, param2, param3);
        }
    }

    private static void fillGradientRect(int x, int y, int w, int h, int color1,
                                         int color2, int yChanges, int factor) {
        // Colors are split as 0xRRGGBB; any bits above 24 would end up in the red component.
        int startRed = color1 >> 16;
        int startGreen = color1 >> 8 & 255;
        int startBlue = color1 & 255;
        int endRed = color2 >> 16;
        int endGreen = color2 >> 8 & 255;
        int endBlue = color2 & 255;

        // Clips the rectangle to a 240×320 area.
        if (x + w > 240) {
            w = 240 - x;
        }

        if (y + h > 320) {
            h = 320 - y;
        }

        int deltaRed = endRed - startRed;
        int deltaGreen = endGreen - startGreen;
        int deltaBlue = endBlue - startBlue;

        int end = yChanges;

        // Each band's color is interpolated by its offset from y over h; for example y = 0, h =
        // 100, bands of 10 and factor 1 draw ten bands colored at 0%, 10%, …, 90% of the way to
        // color2, so color2 itself is never reached. yChanges must stay positive (factor at least
        // 1) for the loop to advance.
        for (int i = y; i < y + h; i += yChanges) {
            gradientGraphics.setColor(startRed + deltaRed * (i - y) / h,
                    startGreen + deltaGreen * (i - y) / h,
                    startBlue + deltaBlue * (i - y) / h);
            gradientGraphics.fillRect(x, i - (yChanges - end), w, yChanges);
            yChanges *= factor;
        }
    }

    private static int collisionBitAt(int x, int y) {
        // Positions are 8-bit fixed point and tiles are 32×16 pixels; for example x = 70 << 8, y =
        // 40 << 8 gives tile (2, 2). Positions off the map yield 0.
        int tileX = (x >> 8) / 32;
        int tileY = (y >> 8) / 16;
        if (tileX >= 0 && tileX < mapWidth) {
            if (tileY >= 0 && tileY < mapHeight) {
                return (collisionMap[tileX + tileY * mapWidth] & 0x80) >> 7;
            }
            return 0;
        }
        return 0;
    }

    static final boolean isTileMarked(int index) {
        // Tests bit value 4 of the tile's attribute byte, the same bit clearTileMark clears.
        if ((tileAttributes[index] & 4) != 0) {
            return true;
        }
        return false;
    }

    static final void clearTileMark(int index) {
        tileAttributes[index] &= ~4;
    }

    static boolean canMoveTo(Unit unit, int fromX, int fromY, int toX, int toY) {
        return canMoveTo(unit, fromX, fromY, toX, toY, true);
    }

    static boolean canMoveTo(Unit unit, int fromX, int fromY, int toX, int toY, boolean checkCorners) {
        // Coordinates here are tile columns and rows; in storyMode combined with demoMode, rows 0
        // and 1 are never enterable.
        int target = toY * mapWidth + toX;
        if (toX >= 0 && (!storyMode || !demoMode || toY >= 2) && toX < mapWidth && toY >= 0 && toY < mapHeight) {
            // the two tiles at the corners of a diagonal step
            byte cornerA = terrainAt(fromX + toY * mapWidth);
            byte cornerB = terrainAt(toX + fromY * mapWidth);
            // A step is refused when both corner tiles have negative passability, unless both are
            // terrain 4; for a straight move the corners are the start and target tiles
            // themselves.
            if (checkCorners && terrainPassability[cornerA] < 0 && terrainPassability[cornerB] < 0
                    && (cornerA != 4 || cornerB != 4)) {
                return false;
            }
            for (short s = cellHeads[target]; s != -1; s = nextInCell[s]) {
                Unit other = mapUnits[s];
                // Blocking units have kind 14, aren't the mover, don't carry flag 4096, and either
                // lack flag 4 or are friendly while the mover is hostile; even then a friendly
                // mover passes a hostile unit it is allied with.
                if (other.kind == 14 && other != unit && (!other.hasFlag(4) || other.isFriendly() && unit.isHostile())
                        && !other.hasFlag(4096) && (!unit.isFriendly() || !other.isHostile() || !unit.isAlliedWith(other))) {
                    return false;
                }
            }
            // Terrain comes from the high nibble of the target's attributes; passability 0 blocks
            // just like a negative value.
            int terrain = (tileAttributes[target] & 0xff) >> 4;
            if (terrainPassability[terrain] > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static int tileIndexAt(int x, int y) {
        // Unlike collisionBitAt, out-of-map positions are clamped to the nearest edge tile, so the
        // result is always a valid index on a non-empty map.
        int tileX = (x >> 8) / 32;
        int tileY = (y >> 8) / 16;
        if (tileX < 0) {
            tileX = 0;
        }
        if (tileX >= mapWidth) {
            tileX = mapWidth - 1;
        }
        if (tileY < 0) {
            tileY = 0;
        }
        if (tileY >= mapHeight) {
            tileY = mapHeight - 1;
        }
        return tileX + tileY * mapWidth;
    }

    static final int toTileX(int x) {
        // Java division truncates toward zero, so pixels -31 through 31 all give column 0; the
        // same holds for rows with 16.
        return (x >> 8) / 32;
    }

    static final int toTileY(int y) {
        return (y >> 8) / 16;
    }

    private static void resetEffects() {
        effects = new Unit[80];
        effectFlags = new int[80];
        lastEffectSlot = -1;
    }

    private static void removeEffectAt(int slot) {
        // Clears the selection when it points at the removed effect.
        if (selectedEffect == effects[slot]) {
            selectedEffect = null;
        }
        effects[slot] = null;
    }

    private static void removeEffect(Unit effect) {
        // Only the first slot holding this effect is freed.
        for (int i = 0; i < 80; i++) {
            if (effects[i] == effect) {
                removeEffectAt(i);
                return;
            }
        }
    }

    private static Unit spawnEffect(int type, int animation, int x, int y, int flags) {
        Unit effect = new Unit(0, null, type, 0, 0, 3333);
        int slot = -1;
        // Takes the lowest free slot; when all 80 are used, the next slot in rotation is
        // overwritten whatever it holds.
        for (int i = 0; i < 80; i++) {
            if (effects[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            // no free slot: reuse the slots in turn
            if (++lastEffectSlot >= 80) {
                lastEffectSlot = 0;
            }
            slot = lastEffectSlot;
        }
        effect.setAnimation(animation);
        effects[slot] = effect;
        effectFlags[slot] = flags;
        effect.xPos = x;
        effect.yPos = y;
        // New effects start on layer 7.
        effect.layer = 7;
        return effect;
    }

    private static void updateEffects() {
        for (int i = 0; i < 80; i++) {
            if (effects[i] != null) {
                // Bit 4 takes priority: a finished effect marked for removal is freed instead of
                // updated.
                if ((effectFlags[i] & 4) != 0 && effects[i].isFinished()) {
                    removeEffectAt(i);
                } else if ((effectFlags[i] & 2) != 0) {
                    effects[i].update();
                }
            }
        }
    }

    private static void drawEffects(int flags) {
        // Bit 1 is always required, so an effect drawn here needs bit 1 plus every bit in flags.
        int mask = flags | 1;
        for (int i = 0; i < 80; i++) {
            if (effects[i] != null && (effectFlags[i] & mask) == mask) {
                effects[i].drawEffect();
            }
        }
    }

    private static int countEffects() {
        int count = 0;
        for (int i = 0; i < 80; i++) {
            if (effects[i] != null) {
                count++;
            }
        }
        return count;
    }

    private static int compactIndex(int index) {
        // Subtracts the number of -1 entries below index; for example slotMap {0, -1, 2, -1, 4}
        // maps index 4 to 2.
        int result = index;
        for (int i = index - 1; i >= 0; i--) {
            if (slotMap[i] == -1) {
                result--;
            }
        }
        return result;
    }

    static void removeAction(int index) {
        if (actionCount < 1) {
            actionCount--;
            return;
        }
        // Moves the last entry into the removed position, so removal takes constant time but list
        // order isn't kept.
        actionList[index] = actionList[actionCount-- - 1];
    }

    private static void endCombo() {
        bonusAwarded = false;
        hitRegistered = false;
        comboActive = false;
        // Records a new best combo for the current difficulty, except in demo mode or time attack.
        if (!demoMode && !isTimeAttack() && combo > saveData[15 + difficulty]) {
            saveData[15 + difficulty] = (byte) combo;
        }
        combo = 0;
        comboTimer = 0;
    }

    static void registerHit(int damage, int hitType) {
        if (damage <= 0) {
            return;
        }
        // Type 0 always counts; type 1 counts only outside practice mode and only once until
        // endCombo clears hitRegistered. In replay mode the flag is set but no counter changes.
        if (hitType == 0 || !practiceMode && !hitRegistered && hitType == 1) {
            hitRegistered = true;
            if (replayMode) {
                return;
            }
            if (storyMode) {
                // In time attack, hits go to hitCount when turnMode is 0 and to bonusHitCount
                // otherwise.
                if (isTimeAttack()) {
                    if (turnMode == 0) {
                        hitCount++;
                        return;
                    }
                    bonusHitCount++;
                    return;
                }
                hitCount++;
                // perfectRun is set only while no hits have gone to altHitCount.
                if (altHitCount == 0) {
                    perfectRun = true;
                    return;
                }
            } else {
                altHitCount++;
            }
        }
    }

    private static void showBonusPopup(int chance, int textId) {
        // Uses popup screen 2, icon 0 and duration 45; bonusAwarded is set only when the popup is
        // actually shown.
        if (showPopup(chance, textId, 2, 0, 1, 45)) {
            bonusAwarded = true;
        }
    }

    private static boolean showPopup(int chance, int textId, int screenIndex, int icon, int priority, int duration) {
        // Chance 100 skips the roll, so no random value is drawn; otherwise a roll greater than
        // chance cancels the popup.
        if (chance != 100 && randomInt(12, 100) > chance) {
            return false;
        }
        popupTextId = textId;
        // The popup timer always restarts at 3000, while the duration comes from the caller.
        popupTimer = 3000;
        popupText = loadText(textId);
        popupIcon = icon;
        popupScreen = widgets[screenIndex];
        popupState = 1;
        popupDuration = duration;
        popupClosed = false;
        return true;
    }

    private static void unlockAchievement(int stage, boolean unlock) {
        if (!unlock) {
            return;
        }
        // Counts an achievement only when bit 0 was clear; for example stage 2 on difficulty 1
        // uses saveData[43].
        if ((saveData[36 + stage * 3 + difficulty] & 1) == 0) {
            achievementCount++;
        }
        saveData[36 + stage * 3 + difficulty] |= 1;
    }

    private static void updateRank(int stage, int score) {
        // Thresholds must rise; for example {10, 20, 30} with score 25 gives rank 2, stored as (2
        // << 2) | 1 = 9.
        int rank = score < rankThresholds[stage][0] ? 0
                : score < rankThresholds[stage][1] ? 1
                : score < rankThresholds[stage][2] ? 2 : 3;
        // Only an improvement over the stored rank counts, and it also sets the unlock bit.
        if (rank > saveData[36 + stage * 3 + difficulty] >> 2) {
            achievementCount++;
            saveData[36 + stage * 3 + difficulty] = (byte) (rank << 2 | 1);
        }
    }

    private static void unlockItem(int item) {
        // Counts an item as new only when neither of its two low bits was set.
        if ((unlockFlags[item] & 3) == 0) {
            unlockCount++;
        }
        unlockFlags[item] |= 3;
    }

    // Angle of the vector (dx, dy), using a lazily built arctangent table.
    static final int atan2(int dx, int dy) {
        // Drops the fraction of both coordinates and doubles y before the angle is taken.
        int y = dy >> 8 << 1;
        int x = dx >> 8;
        if (atanTable == null) {
            atanTable = new int[atanResolution + 1];
            for (int i = 0; i < atanResolution + 1; i++) {
                int steps = atanResolution;
                // Entry 0 is 0 and entry i ≥ 1 is interpolateAngle(0, angle90, i), filling the
                // first quarter turn once on first use.
                atanTable[i] = steps > 0
                        ? i > 0 ? interpolateAngle(0, angle90, i * atanResolution / steps)
                                : i == 0 ? 0 : interpolateAngle(angle270, angle360, i * atanResolution / steps)
                        : steps == 0 ? i > 0 ? angle90 : i == 0 ? 0 : angle270
                        : i > 0 ? interpolateAngle(angle90, angle180, i * atanResolution / steps)
                                : i == 0 ? angle180 : interpolateAngle(angle180, angle270, i * atanResolution / steps);
            }
        }
        if (x == 0) {
            if (y > 0) {
                return angle90;
            }
            if (y == 0) {
                return 0;
            }
            return angle270;
        }
        // Each octant looks up the smaller-over-larger ratio and offsets it from the nearest axis
        // angle; for example x = 10, y = 5 reads atanTable[128].
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    return atanTable[y * atanResolution / x];
                }
                return angle90 - atanTable[x * atanResolution / y];
            }
            int negY = -y;
            if (x >= negY) {
                return angle360 - atanTable[negY * atanResolution / x];
            }
            return angle270 + atanTable[x * atanResolution / negY];
        }
        int negX = -x;
        if (y >= 0) {
            if (negX >= y) {
                return angle180 - atanTable[y * atanResolution / negX];
            }
            return angle90 + atanTable[negX * atanResolution / y];
        }
        int negY = -y;
        if (negX >= negY) {
            return angle180 + atanTable[negY * atanResolution / negX];
        }
        return angle270 - atanTable[negX * atanResolution / negY];
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // Works in whole pixels so the squares stay within int range; for example (3 << 8, 4 << 8)
        // against (0, 0) computes sqrt(25). Any throwable from sqrt yields 0.
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        try {
            return sqrt(dx * dx + dy * dy);
        } catch (Throwable e) {
            return 0;
        }
    }

    public static final int randomInt(int channel, int bound) {
        if (!isReplaying() && randomMode != 1) {
            return nextReplayRandom(0, bound);
        }
        // Keeps the upper 16 bits of the new seed, which are non-negative after >>>, so the result
        // lies in 0 to bound - 1; bound must be positive.
        return ((randomSeed = 1664525 * randomSeed + 1013904223) >>> 16) % bound;
    }

    public static final void resetUnits() {
        for (int i = 0; i < unitPoolSize; i++) {
            // Only the first unitPoolSize entries are reset; kind-14 units also get stats[39] set
            // to -1.
            if (unitPool[i].kind == 14) {
                unitPool[i].stats[39] = -1;
            }
            unitPool[i].hitCount = 0;
        }
    }

    // Steps a direction by one toward the target, taking the shorter way round.
    private static int turnToward(int time, int current, int target, int minTime, int directions) {
        // Returns current at once when it already equals target modulo directions, and -1 while
        // time is below minTime.
        int wanted = target % directions;
        if (current == wanted) {
            return current;
        }
        if (time < minTime) {
            return -1;
        }
        int next;
        if ((next = wanted + (current - wanted > 0 ? 1 : -1)
                * ((current - wanted >= 0 ? current - wanted : -(current - wanted)) > directions / 2 ? -1 : 1)) < 0) {
            next += directions;
        }
        return next % directions;
    }
}
