/*
 * Loads a level in steps: each call to loadLevelStage performs only the step chosen by loadStage,
 * and never changes loadStage, so the caller must advance it between calls. Stage 0 resets
 * per-level state. Stages 1 to 3 read tables, text, the map, the object records and the script
 * bytecode from archives. Stages 4 to 8 and the default stages 9 to 20 build tile graphics, mark
 * needed sprite resources in resourceNeeded and load only those. Stages 21 to 23 place entities,
 * create the back buffer and start play. Everything is shared through static fields, so stage
 * order matters, and each stage is padded to a minimum duration.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    private static int[] indexTable;
    private static int[] offsetTable;
    private static int[][] pairTable;
    /**
     * Sprite objects indexed by slot: the tileset goes in slot 3, and the default stages load
     * resource r into the slot given by loadSprite's arguments.
     */
    static Screen[] sprites;
    private static BluetoothLink engine;
    private static boolean toggleFlag;
    private static boolean altToggleFlag;
    private static Image shadeImage;
    private static boolean useAlphaImages;
    /**
     * Created only when null in stage 22, so one 288x320 buffer is reused by every later level.
     */
    static Image backBuffer;
    static Graphics graphics;
    private static short[] shortTable;
    private static boolean autoControlSet;
    static int tickCount;
    /**
     * Selects the loading step: 0 to 8, 9 to 20 (sprite batches handled by the default branch),
     * then 21, 22 and 23; values between are never reached by the switch cases except through
     * default.
     */
    private static int loadStage;
    private static int panelIndex;
    public static int selectedIndex;
    private static int pendingValue;
    private static boolean eventFlag;
    public static int focusedId;
    private static int cursorIndex;
    private static Entity cursorEntity;
    private static Entity[] markerEntities;
    private static int heroTileX;
    private static int heroTileY;
    private static long timeStamp;
    static int gameMode;
    private static int resourceIndex;
    static int viewHeight;
    /**
     * Raw script block of the current level, read in stage 2 and parsed into the per-script arrays
     * in stage 3.
     */
    private static byte[] scriptData;
    private static int scriptGroupCount;
    private static short[] scriptGroupOffsets;
    private static byte[] scriptGroupSizes;
    private static boolean scriptsReady;
    private static int scriptCount;
    /**
     * Start offset of each script in scriptBytes, plus one extra entry holding the end of the last
     * script, so script i spans from entry i to entry i+1.
     */
    private static short[] scriptOffsets;
    private static byte[] scriptBytes;
    /**
     * This and the following per-script arrays are all sized scriptCount in stage 3 and indexed by
     * script number in group order.
     */
    private static boolean[] scriptActive;
    private static int[] scriptStates;
    private static byte[] scriptTypes;
    private static byte[] scriptParams;
    private static int[] scriptPositions;
    private static int[] scriptCounters;
    private static int[] scriptValues;
    private static Entity[] scriptSubjects;
    private static Entity[] scriptTargets;
    /**
     * -1 while no script is current; stage 3 resets it.
     */
    private static short activeScript;
    /**
     * Per tile graphic attribute, indexed by the low 7 bits of a tileMap byte; entry tilesetIndex
     * + 1 of archive "/3".
     */
    private static byte[] tileAttributes;
    /**
     * Rows of x, y and first argument, appended from kind 5 object records in stage 3;
     * waypointCount is the number of rows in use.
     */
    private static int[][] waypoints;
    private static int waypointCount;
    private static Entity[] effectEntities;
    static int[][] unitTypeTable;
    static int[][][] animationTable;
    private static int[] valueBuffer;
    /**
     * Up to 10 trigger rows of kind, value and target id, filled from kind 17 object records.
     */
    static int[][] triggers;
    private static int triggerCount;
    public static int scrollX;
    public static int scrollY;
    private static int scrollSpeedX;
    public static int targetScrollX;
    private static int scrollSpeedY;
    public static int targetScrollY;
    private static boolean scrollLocked;
    static boolean messageShown;
    static boolean effectActive;
    static boolean flashActive;
    private static boolean queueFlag;
    static int modeValue;
    static int overlayTimer;
    private static int specialUnitCount;
    static int pendingCounter;
    private static int shakeTimer;
    private static int flashTimer;
    static int[][] structureTypes;
    static int[][] terrainTable;
    static int[][][] frameTable;
    static int[][] eventTable;
    private static int selectionTimer;
    public static Entity[] activeUnits;
    public static int activeUnitCount;
    private static int selectedSlot;
    public static Entity selectedUnit;
    public static Entity targetUnit;
    public static Entity[] unitQueue;
    public static int queuedCount;
    public static long lastActionTime;
    private static int[] orderTypes;
    private static Entity[] orderSources;
    private static Entity[] orderTargets;
    private static int[] orderX;
    private static int[] orderY;
    private static int[] orderParams;
    private static int[] orderTimes;
    public static int[] orderResults;
    private static int orderCount;
    private static int orderCursor;
    private static boolean soundFlag;
    public static boolean ordersChanged;
    private static int bonusCounter;
    private static boolean levelEnded;
    private static int hintIndex;
    private static int hintTimer;
    private static int hintTarget;
    private static boolean warningShown;
    static int highlightIndex;
    private static int attemptCount;
    private static boolean[] campaignDone;
    /**
     * Together with campaignFirstLevels, identifies a campaign's last level as first + count - 1.
     */
    private static int[] campaignLevelCounts;
    private static int[] campaignFirstLevels;
    /**
     * Each level owns five consecutive entries of archive "/8", starting at levelIndex * 5.
     */
    private static int levelIndex;
    static int campaignIndex;
    private static boolean introPlayed;
    private static Entity hero;
    private static int heldKey;
    private static boolean mapShown;
    private static int startingSide;
    private static boolean basicRules;
    static boolean loadingSavedGame;
    static boolean gameOver;
    private static boolean shadingEnabled;
    private static int shadeCounter;
    static int enemyKills;
    static int ownLosses;
    static int[] levelStats;
    private static boolean mapLoaded;
    private static boolean dialogOpen;
    private static Entity pendingEntity;
    /**
     * 6 normally, 3 when the level enables shading.
     */
    private static int unitLimit;
    static int barLeft;
    static int barRight;
    public static int[] playerFactions;
    public static int[] playerControllers;
    private static int[] playerSelections;
    private static int[] playerResources;
    private static int[] playerIncome;
    private static int[] initialResources;
    private static int[] playerSpending;
    public static int[] playerSides;
    public static int currentPlayer;
    public static boolean turnEnded;
    public static int turnNumber;
    private static long elapsedTime;
    private static long timerMark;
    private static boolean showIntro;
    private static boolean autoEndTurn;
    private static boolean levelStarted;
    private static boolean remoteTurn;
    public static boolean aiThinking;
    private static boolean firstTurn;
    private static boolean moveHint;
    private static boolean attackHint;
    private static boolean buildHint;
    private static boolean menuOpen;
    private static boolean cursorVisible;
    public static boolean localTurn;
    private static int totalScore;
    private static boolean infoShown;
    private static int[] lastActions;
    public static int startingPlayer;
    private static int actionPoints;
    private static Entity leftArrow;
    private static Entity rightArrow;
    private static int pendingCommand;
    private static int dragStart;
    static int dragEnd;
    private static int hoverIndex;
    private static int panelOffset;
    private static int panelState;
    public static int messageCount;
    private static boolean tutorialActive;
    private static boolean upgradesEnabled;
    private static boolean researchEnabled;
    private static int eventCounter;
    private static int weatherType;
    /**
     * Entry of archive "/3" with the tile graphics; the attributes are read from the next entry,
     * so tileset codes map to even indices.
     */
    private static int tilesetIndex;
    /**
     * One byte per map tile; the low 7 bits pick the tile graphic and the top bit is ignored by
     * the loading code.
     */
    private static byte[] tileMap;
    /**
     * One value from 0 to 3 per tile, unpacked from four 2-bit fields per byte.
     */
    static byte[] tileLayers;
    /**
     * Object records of the level; read in stage 3 to create objects and again in stage 6 to mark
     * resources, then set to null.
     */
    private static byte[] objectData;
    /**
     * Width and height in tiles, each read from one unsigned byte, so at most 255.
     */
    static int mapWidth;
    static int mapHeight;
    static int mapPixelWidth;
    static int mapPixelHeight;
    private static int tileCount;
    /**
     * 200 flags, but only indices 0 to 127 can be set because tile bytes are masked to 7 bits;
     * freed in stage 5.
     */
    private static boolean[] usedTiles;
    private static int[] itemResourceIds;
    private static byte[] pendingMessage;
    private static int messageIndex;
    /**
     * One mark per resource id (159 entries); any nonzero value means the resource is loaded by
     * stages 7, 8 and 9 to 20.
     */
    private static int[] resourceNeeded;
    /**
     * Time counted so far for the level, compared with (loadStage + 1) * 173 ms to decide how long
     * to pad a stage.
     */
    private static long loadElapsed;
    static boolean victoryShown;
    private static int countdownTarget;
    static boolean countdownActive;
    private static int countdownSeconds;
    private static boolean pauseRequested;
    private static boolean menuRequested;
    static boolean exitRequested;
    private static boolean saveRequested;
    static boolean replayMode;
    static int connectionTimeout;
    static boolean syncPending;
    private static boolean remoteReady;
    private static boolean localReady;
    /**
     * Trimmed in stage 1 to sectionSizes[94] entries.
     */
    private static short[] textOffsets;
    private static int[] sectionSizes;
    static int selectedMenuItem;
    private static int scrollDelay;

    // Runs one step of level loading; loadStage selects the step.
    private static void loadLevelStage() {
        // Start time of the stage, used at the end to pad it to 173 ms.
        long stageStart = System.currentTimeMillis();
        if (loadStage == 0) {
            // loadElapsed accumulates over all stages of one level, so it restarts only at the
            // first stage.
            loadElapsed = 0L;
        }
        switch (loadStage) {
            case 0:
                {
                    clearMenu();
                    clearSounds();
                    Entity.activeEffects = null;
                    effects = new Entity[250];
                    resetEntityLists();
                    Entity.pool = new Entity[30];
                    projectiles = new Entity[40];
                    animationTable = null;
                    eventTable = null;
                    // The hero entity survives across levels; only its flags and action are reset
                    // here, and its position comes from the kind 1 object record in stage 3.
                    hero.flags = 0;
                    hero.setAction(0);
                    levelEnded = false;
                    hintIndex = 0;
                    hintTimer = 0;
                    hintTarget = -1;
                    selectedIndex = 0;
                    setDisplayMode(2);
                    cursorEntity = new Entity(1, null, 118, 0, 0, 12000);
                    markerEntities = new Entity[10];
                    activeUnitCount = 0;
                    queuedCount = 0;
                    activeUnits = new Entity[30];
                    unitQueue = new Entity[60];
                    selectedUnit = null;
                    selectedSlot = -1;
                    targetUnit = null;
                    // The order queue holds at most 50 orders; orderCount and orderCursor start
                    // empty.
                    orderTypes = new int[50];
                    orderSources = new Entity[50];
                    orderTargets = new Entity[50];
                    orderX = new int[50];
                    orderY = new int[50];
                    orderParams = new int[50];
                    orderTimes = new int[50];
                    orderResults = new int[50];
                    orderCount = 0;
                    orderCursor = 0;
                    // -1 means no action has been recorded yet in this level.
                    lastActionTime = -1L;
                    ordersChanged = false;
                    resetMessages();
                    // Drops the previous level's shade image; stage 3 creates a new one only if
                    // the new level enables shading.
                    if (useAlphaImages) {
                        shadeImage = null;
                    }
                    corpses = new Entity[40];
                    corpseCount = 0;
                    System.currentTimeMillis();
                    resetCamera();
                    // Clears every mark so only resources marked for this level are loaded; stages
                    // 0, 3 and 6 set the marks that stages 7 to 20 read.
                    for (int resource = 0; resource < 159; resource++) {
                        resourceNeeded[resource] = 0;
                    }
                    markCommonResources();
                    markInterfaceResources();
                    // mark the resources every level needs
                    resourceNeeded[49] = 268435455;
                    resourceNeeded[51] = 268435455;
                    resourceNeeded[52] = 268435455;
                    resourceNeeded[50] = 268435455;
                    resourceNeeded[59] = 268435455;
                    resourceNeeded[54] = 268435455;
                    resourceNeeded[153] = 268435455;
                    resourceNeeded[154] = 268435455;
                    markResourceVariant(142, 1);
                    // Resource 151 is wanted only on a campaign's last level while that campaign
                    // is unfinished; for example with first level 6 and 5 levels, levelIndex 10 is
                    // the last.
                    if (!campaignDone[campaignIndex] && levelIndex == campaignFirstLevels[campaignIndex] + campaignLevelCounts[campaignIndex] - 1) {
                        resourceNeeded[151] = 268435455;
                    }
                    initLevelState();
                    break;
                }
            case 1:
                {
                    // Archive "/11" holds the data tables; the second argument of readTable
                    // matches the array depth of the cast it is stored as.
                    openArchive("/11");
                    unitTypeTable = (int[][]) readTable(2, 2);
                    structureTypes = (int[][]) readTable(4, 2);
                    terrainTable = (int[][]) readTable(0, 2);
                    frameTable = (int[][][]) readTable(1, 3);
                    animationTable = (int[][][]) readTable(3, 3);
                    eventTable = (int[][]) readTable(9, 2);
                    closeArchive();
                    openArchive("/10");
                    // Loads text sections 0 and 2 plus one level section: campaign mode (gameMode
                    // 0) uses 3 + levelIndex, so level 4 uses section 7, while any other mode uses
                    // section 28.
                    loadText(readEntry(0), readEntry(1), new int[]{0, 2, gameMode == 0 ? 3 + levelIndex : 28});
                    closeArchive();
                    // Keeps only the first sectionSizes[94] text offsets; later offsets are
                    // dropped with the larger array.
                    short[] trimmedOffsets = new short[sectionSizes[94]];
                    System.arraycopy(textOffsets, 0, trimmedOffsets, 0, sectionSizes[94]);
                    textOffsets = trimmedOffsets;
                    break;
                }
            case 2:
                {
                    // Archive "/8" stays open into stage 3, which closes it.
                    openArchive("/8");
                    waypointCount = 0;
                    // Entry layout per level: 5n tiles, 5n + 1 map size, 5n + 2 packed layers, 5n
                    // + 3 objects, 5n + 4 scripts; level 2 uses entries 10 to 14.
                    int sizeEntry = levelIndex * 5 + 1;
                    int row = 0;
                    int column = 0;
                    byte[] sizeBytes;
                    mapWidth = (sizeBytes = readEntry(sizeEntry))[0] & 0xff;
                    mapHeight = sizeBytes[1] & 0xff;
                    // Tiles are 32 pixels wide and 16 high, so a 40x30 map is 1280x480 pixels.
                    mapPixelWidth = mapWidth << 5;
                    mapPixelHeight = mapHeight << 4;
                    tileCount = mapWidth * mapHeight;
                    System.gc();
                    int tilesEntry = levelIndex * 5;
                    usedTiles = new boolean[200];
                    byte[] tiles = readEntry(tilesEntry);
                    for (int tile = 0; tile < tileCount; tile++) {
                        // Marks which tile graphics appear so stage 5 prepares only those frames.
                        usedTiles[tiles[tile] & 0x7f] = true;
                    }
                    tileMap = tiles;
                    int layerEntry = levelIndex * 5 + 2;
                    tileLayers = new byte[tileCount];
                    byte[] packedLayers = readEntry(layerEntry);
                    // four 2-bit values per byte, highest bits first
                    for (int tile = 0; tile < tileCount; tile++) {
                        // Tile t uses byte t / 4 and shifts by 6 - 2 * (t % 4); for tile 5 that is
                        // byte 1 shifted by 4, giving bits 5 and 4, and the mask keeps the result
                        // in 0 to 3.
                        tileLayers[tile] = (byte) (packedLayers[tile / 4] >> 6 - (tile % 4 << 1) & 3);
                    }
                    // Only for a fresh start are the first 2 * mapWidth tile indices given
                    // attribute 4; a saved game keeps whatever attributes it restores.
                    if (!loadingSavedGame) {
                        for (int tile = 0; tile < mapWidth << 1; tile++) {
                            setTileAttribute(tile, 4);
                        }
                    }
                    // Both blocks must be read before stage 3 closes the archive.
                    objectData = readEntry(levelIndex * 5 + 3);
                    scriptData = readEntry(levelIndex * 5 + 4);
                    break;
                }
            case 3:
                {
                    // Closes archive "/8" opened in stage 2.
                    closeArchive();
                    mapLoaded = true;
                    // Script block layout: byte 0 is the group count, then per group a two-byte
                    // offset and a one-byte member count, then the scripts themselves.
                    byte[] data = scriptData;
                    int unusedIndex = 0;
                    scriptCount = 0;
                    short pos = 1;
                    scriptGroupOffsets = new short[scriptGroupCount = data[0]];
                    scriptGroupSizes = new byte[scriptGroupCount];
                    for (int group = 0; group < scriptGroupCount; group++) {
                        scriptGroupOffsets[group] = readShort(data, pos);
                        short next = (short) (pos + 2);
                        byte[] sizes = scriptGroupSizes;
                        pos = (short) (next + 1);
                        sizes[group] = data[next];
                        // scriptCount ends as the sum of all group member counts and sizes every
                        // per-script array below.
                        scriptCount += scriptGroupSizes[group];
                    }
                    // One extra slot for the end offset written after the walk.
                    scriptOffsets = new short[scriptCount + 1];
                    scriptActive = new boolean[scriptCount];
                    scriptStates = new int[scriptCount];
                    scriptTypes = new byte[scriptCount];
                    scriptParams = new byte[scriptCount];
                    scriptPositions = new int[scriptCount];
                    scriptCounters = new int[scriptCount];
                    scriptValues = new int[scriptCount];
                    scriptSubjects = new Entity[scriptCount];
                    scriptTargets = new Entity[scriptCount];
                    scriptBytes = data;
                    int script = 0;
                    // Walks every script only to record where it starts: a type byte, a parameter
                    // byte, a two-byte step count, then per step two bytes, an action count byte
                    // and the actions.
                    for (int group = 0; group < scriptGroupCount; group++) {
                        for (int member = 0; member < scriptGroupSizes[group]; member++) {
                            scriptOffsets[script] = pos;
                            byte type = data[pos];
                            scriptTypes[script] = type;
                            scriptParams[script] = data[pos + 1];
                            short countPos = (short) (pos + 2);
                            short stepCount = readShort(data, countPos);
                            pos = (short) (countPos + 2);
                            for (int step = 0; step < stepCount; step++) {
                                // The action count sits after the first two bytes of the step
                                // header.
                                short actionCountPos = (short) (pos + 2);
                                pos = (short) (actionCountPos + 1);
                                byte actionCount = data[actionCountPos];
                                for (int action = 0; action < actionCount; action++) {
                                    short opcodePos = pos;
                                    pos++;
                                    byte opcode = data[opcodePos];
                                    int unusedOperand = 0;
                                    // skip the operand bytes of each opcode
                                    switch (opcode) {
                                        // Falls through on purpose: opcode 109 takes one byte plus
                                        // the four of the next group, five in all.
                                        case 109:
                                            pos++;
                                        case 11:
                                        case 34:
                                        case 38:
                                        case 105:
                                        case 107:
                                        case 111:
                                            pos += 4;
                                            break;
                                        case 14:
                                        case 15:
                                        case 37:
                                        case 101:
                                        case 102:
                                        case 110:
                                        case 112:
                                            pos += 2;
                                            break;
                                        case 22:
                                        case 42:
                                            pos++;
                                            break;
                                        case 35:
                                        case 39:
                                        case 106:
                                            // Opcode 36 takes eight operand bytes, opcode 100
                                            // three.
                                            pos += 6;
                                            break;
                                        case 36:
                                            pos += 8;
                                            break;
                                        case 100:
                                            pos += 3;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            script++;
                        }
                    }
                    // End of the last script, so the length of script i is always scriptOffsets[i
                    // + 1] - scriptOffsets[i].
                    scriptOffsets[scriptCount] = pos;
                    // At most 10 triggers can be created from kind 17 records.
                    triggers = new int[10][];
                    triggerCount = 0;
                    elapsedTime = 0L;
                    timerMark = 999L;
                    focusedId = -1;
                    heldKey = -1;
                    highlightIndex = -1;
                    resetScripts();
                    scriptsReady = true;
                    gameOver = false;
                    tickCount = 0;
                    Entity.activeEffects = new Entity[100];
                    Entity.effectCount = 0;
                    eventCounter = 0;
                    // The intro is shown only for a fresh start, not for a saved game.
                    showIntro = !loadingSavedGame;
                    pendingEntity = null;
                    dialogOpen = false;
                    pendingMessage = null;
                    messageIndex = -1;
                    bonusCounter = 0;
                    selectionTimer = 0;
                    playerFactions = new int[2];
                    playerSides = new int[2];
                    // -1 marks a faction as not yet set; stage 6 marks resources at 55 plus each
                    // faction.
                    playerFactions[0] = -1;
                    playerFactions[1] = -1;
                    ownLosses = 0;
                    enemyKills = 0;
                    lastActions = new int[2];
                    specialUnitCount = 0;
                    setPhase(4);
                    barLeft = 25;
                    barRight = 295;
                    activeScript = -1;
                    int offset = 0;
                    int[] args = new int[25];
                    int[] pathPoints = new int[60];
                    clearUnits();
                    // each record: argument count, kind, facing, x, y, arguments, path points
                    while (offset < objectData.length) {
                        int argCount = objectData[offset++] & 0xff;
                        short kind = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        short facing = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        short objX = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        short objY = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        int argIndex;
                        // argCount includes the four header values, so a count of 7 gives 3
                        // arguments.
                        for (argIndex = 0; argIndex < argCount - 4; argIndex++) {
                            args[argIndex] = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        }
                        // Zeroes the rest so no argument leaks from the previous record.
                        while (argIndex < 25) {
                            args[argIndex++] = 0;
                        }
                        short pointCount = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        for (int point = 0; point < pointCount * 3; point++) {
                            // pathPoints holds 60 values, enough for 20 points of three values
                            // each.
                            pathPoints[point] = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        }
                        switch (kind) {
                            case 1:
                                // Positions are kept shifted left 8 bits; the hero's tile is x /
                                // 32 >> 8, so x = 100 pixels gives 25600 / 32 = 800 and tile
                                // column 3.
                                hero.x = objX << 8;
                                hero.y = objY << 8;
                                hero.direction = facing;
                                setFaction(hero, (byte) 7);
                                hero.updateBounds();
                                heroTileX = hero.x / 32 >> 8;
                                heroTileY = hero.y / 16 >> 8;
                                continue;
                            case 3:
                                {
                                    // Adds 11 so the argument becomes a resource id, the same
                                    // offset stage 6 uses to mark it.
                                    args[1] += 11;
                                    spawnDecoration(args[0], args[1], args[2], objX, objY, facing);
                                    continue;
                                }
                            case 4:
                                {
                                    // Replaces the item index with its resource id before
                                    // spawning.
                                    args[1] = itemResourceIds[args[1]];
                                    spawnItem(objX, objY, facing, args);
                                    continue;
                                }
                            case 5:
                                {
                                    int[] pointArgs = args;
                                    short pointY = objY;
                                    waypoints[waypointCount][0] = objX;
                                    waypoints[waypointCount][1] = pointY;
                                    waypoints[waypointCount][2] = pointArgs[0];
                                    waypointCount++;
                                    continue;
                                }
                            case 7:
                                // Object coordinates are shifted left 8 bits to match the units
                                // tileIndexAt is given elsewhere.
                                setTileAttribute(tileIndexAt(objX << 8, objY << 8), args[0]);
                                continue;
                            case 9:
                            case 10:
                            case 11:
                            case 19:
                            case 21:
                                {
                                    // At most 30 tracked entities are kept; once 30 exist the new
                                    // entity is created but not stored, and 0x200000 marks the
                                    // ones that are.
                                    Entity tracked = new Entity(kind, args, -1, objX, objY, facing);
                                    if (trackedCount != 30) {
                                        // Takes the first empty slot of the 180 entitySlots.
                                        for (int slot = 0; slot < 180; slot++) {
                                            if (entitySlots[slot] == null) {
                                                entitySlots[slot] = tracked;
                                                break;
                                            }
                                        }
                                        trackedEntities[trackedCount] = tracked;
                                        trackedCount++;
                                        tracked.flags |= 0x200000;
                                    }
                                    continue;
                                }
                            case 14:
                                {
                                    // The structure row chosen by args[1] supplies the resource id
                                    // passed to the entity.
                                    int[] structure = structureTypes[args[1]];
                                    Entity building;
                                    int animation = (building = new Entity(kind, args, structure[5], objX, objY, 3000)).params[25];
                                    building.setAnimation(animation);
                                    units[unitCount++] = building;
                                    building.direction = facing;
                                    // Owner values 0 to 2 are mapped through factionMap; higher
                                    // values are used as the faction directly, so args[0] = 5
                                    // gives faction 5.
                                    setFaction(building, (byte) (args[0] <= 2 ? (int) factionMap[args[0]] : args[0]));
                                    if (building.params[9] == 1) {
                                        // Buildings with params[9] == 1 get an attached entity
                                        // using resource 52.
                                        building.attachment = new Entity(1, null, 52, 0, 0, 12000);
                                    }
                                    if (building.params[11] > 0) {
                                        building.addOrder(0, animation, building.params[26]);
                                    }
                                    // Buildings with params[4] == 2 get flag 0x40000 and status 4,
                                    // and need resource 127.
                                    if (building.params[4] == 2) {
                                        building.flags |= 0x40000;
                                        building.setStatus(4);
                                        resourceNeeded[127] = 268435455;
                                    }
                                    continue;
                                }
                            case 16:
                                {
                                    // Stage 6 applies the same mapping before marking
                                    // unitTypeTable[type][3], so the two passes load the right
                                    // sprite only while they stay in step.
                                    args[1] = mapUnitType(args[1]);
                                    Entity unit = new Entity(kind, args, unitTypeTable[args[1]][3], objX, objY, 3000);
                                    Entity placed = unit;
                                    unit.setAnimation(unit.params[9]);
                                    // Unit type 8 sets attribute 8 on the tile it stands on.
                                    if (args[1] == 8) {
                                        setTileAttribute(tileIndexAt(placed.x, placed.y), 8);
                                    }
                                    units[unitCount++] = placed;
                                    placed.direction = facing;
                                    setFaction(placed, (byte) (args[0] <= 2 ? (int) factionMap[args[0]] : args[0]));
                                    // Counts the units whose params[15] has bit 8 set.
                                    if ((placed.params[15] & 8) != 0) {
                                        specialUnitCount++;
                                    }
                                    continue;
                                }
                            case 17:
                                {
                                    int triggerKind = args[0];
                                    int triggerArg = args[1];
                                    int triggerTarget = args[2];
                                    int triggerValue = triggerArg;
                                    int[] trigger;
                                    (trigger = new int[3])[0] = triggerKind;
                                    trigger[1] = triggerValue;
                                    trigger[2] = triggerTarget;
                                    // The target is looked up by id when this record is read, so
                                    // the entity it names must already have been placed; that
                                    // entity stores the trigger's index in params[6].
                                    entitySlots[findEntityIndex(triggerTarget)].params[6] = triggerCount;
                                    triggers[triggerCount] = trigger;
                                    triggerCount++;
                                    continue;
                                }
                            case 20:
                                startingSide = args[2];
                                // Tileset codes 200 to 203 map to indices 2, 0, 4 and 6; other
                                // values are used as given.
                                if ((tilesetIndex = args[3]) == 200) {
                                    tilesetIndex = 2;
                                } else if (tilesetIndex == 201) {
                                    tilesetIndex = 0;
                                } else if (tilesetIndex == 202) {
                                    tilesetIndex = 4;
                                } else if (tilesetIndex == 203) {
                                    tilesetIndex = 6;
                                }
                                // args[1] == 0 selects basic rules; otherwise features unlock in
                                // campaign mode by totalScore and always in other modes, so a
                                // campaign score of 500000 enables research but not upgrades or
                                // the score-750000 resources.
                                basicRules = args[1] == 0;
                                weatherType = args[4];
                                shadingEnabled = false;
                                shadeCounter = 0;
                                levelStats = new int[7];
                                upgradesEnabled = false;
                                researchEnabled = false;
                                unitLimit = 6;
                                resourceNeeded[121] = 268435455;
                                resourceNeeded[124] = 268435455;
                                if (!basicRules) {
                                    if (gameMode != 0 || totalScore >= 750000) {
                                        resourceNeeded[123] = 268435455;
                                        resourceNeeded[127] = 268435455;
                                    }
                                    // Shading also needs bit 2 of args[1]; it halves the unit
                                    // limit from 6 to 3.
                                    if ((args[1] & 2) != 0 && (gameMode != 0 || totalScore >= 300000)) {
                                        if (useAlphaImages) {
                                            // 60x73 pixels of one translucent colour
                                            int[] shadePixels = new int[4380];
                                            for (int pixel = 0; pixel < shadePixels.length; pixel++) {
                                                shadePixels[pixel] = 1611464780;
                                            }
                                            // The last argument keeps the alpha channel of each
                                            // pixel.
                                            shadeImage = Image.createRGBImage(shadePixels, 60, 73, true);
                                        }
                                        shadingEnabled = true;
                                        unitLimit = 3;
                                        resourceNeeded[122] = 268435455;
                                        resourceNeeded[125] = 268435455;
                                    }
                                    if (gameMode != 0 || totalScore >= 430000) {
                                        resourceNeeded[122] = 268435455;
                                        researchEnabled = true;
                                    }
                                    if (gameMode != 0 || totalScore >= 580000) {
                                        upgradesEnabled = true;
                                        resourceNeeded[126] = 268435455;
                                    }
                                }
                                // Each of the low six bits of args[0] marks one of resources 134
                                // to 139; args[0] = 5 marks 134 and 136.
                                for (int bit = 0; bit < 6; bit++) {
                                    if ((args[0] & 1 << bit) != 0) {
                                        resourceNeeded[134 + bit] = 268435455;
                                    }
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    // Player arrays are rebuilt after the object pass, and playerSides is
                    // recreated here too.
                    playerControllers = new int[2];
                    playerSelections = new int[2];
                    playerResources = new int[2];
                    playerIncome = new int[2];
                    initialResources = new int[2];
                    playerSpending = new int[2];
                    playerSides = new int[2];
                    firstTurn = true;
                    for (int player = 0; player < 2; player++) {
                        playerSelections[player] = -1;
                    }
                    playerControllers[0] = 0;
                    // In campaign mode player 1 has controller 1; in other modes both players have
                    // controller 0, which makes localTurn true for whoever starts.
                    playerControllers[1] = gameMode == 0 ? 1 : 0;
                    playerSides[0] = playerFactions[0] == 0 ? 0 : 1;
                    playerSides[1] = playerFactions[1] == 0 ? 0 : 1;
                    // Outside campaign mode the starting player alternates 0, 1, 0 across levels.
                    currentPlayer = gameMode == 0 ? 0 : startingPlayer;
                    if (gameMode != 0 && ++startingPlayer >= 2) {
                        startingPlayer = 0;
                    }
                    turnNumber = 0;
                    turnEnded = false;
                    pendingCommand = -1;
                    menuOpen = false;
                    messageCount = 0;
                    remoteTurn = gameMode != 0;
                    aiThinking = false;
                    autoEndTurn = false;
                    exitRequested = false;
                    saveRequested = false;
                    victoryShown = false;
                    moveHint = false;
                    attackHint = false;
                    buildHint = false;
                    countdownTarget = -1;
                    countdownActive = false;
                    countdownSeconds = 12;
                    replayMode = false;
                    mapShown = false;
                    cursorVisible = true;
                    infoShown = false;
                    localTurn = playerControllers[currentPlayer] == 0;
                    actionPoints = 0;
                    pauseRequested = false;
                    tutorialActive = false;
                    menuRequested = false;
                    syncPending = false;
                    initPlayers();
                    // Snapshot of the resources after initPlayers, kept as the level's starting
                    // amounts.
                    System.arraycopy(playerResources, 0, initialResources, 0, 2);
                    resetSelection();
                    resetTimers();
                    setDisplayMode(2);
                    scrollX = 0;
                    scrollY = 0;
                    scrollSpeedX = 0;
                    targetScrollX = 0;
                    scrollSpeedY = 0;
                    targetScrollY = 0;
                    shakeTimer = 0;
                    effectActive = false;
                    flashActive = false;
                    flashTimer = 0;
                    messageShown = false;
                    scrollLocked = false;
                    overlayTimer = 0;
                    resetEffects();
                    pendingCounter = 0;
                    break;
                }
            case 4:
                // Loads the tileset graphics into sprite slot 3 and its attributes from the
                // following entry.
                openArchive("/3");
                sprites[3] = new Screen();
                sprites[3].load(readEntry(tilesetIndex), 0);
                tileAttributes = readEntry(tilesetIndex + 1);
                closeArchive();
                // Tiles for which tileFlagsAt returns 0 get the tileset's default attribute; tiles
                // already set by objects or the first-rows rule keep theirs.
                for (int tile = 0; tile < tileCount; tile++) {
                    int unused = 0;
                    if (tileFlagsAt(tile) == 0) {
                        setTileAttribute(tile, tileAttributes[tileMap[tile] & 0x7f]);
                    }
                }
                break;
            case 5:
                // Prepares only the frames of tile graphics marked in stage 2, then frees the
                // marks.
                if (hasSprite(3)) {
                    for (int tile = 0; tile < usedTiles.length; tile++) {
                        if (usedTiles[tile]) {
                            int frame = sprites[3].frameData[sprites[3].frameOffsets[tile]] & 0xff;
                            sprites[3].prepareFrame(0, frame, frame, -1);
                        }
                    }
                    sprites[3].finishLoading();
                }
                usedTiles = null;
                System.gc();
                break;
            case 6:
                {
                    int offset = 0;
                    int[] args = new int[25];
                    resourceNeeded[117] = 268435455;
                    resourceNeeded[44] = 268435455;
                    resourceNeeded[31] = 268435455;
                    resourceNeeded[34] = 268435455;
                    resourceNeeded[62] = 268435455;
                    resourceNeeded[116] = 268435455;
                    resourceNeeded[118] = 268435455;
                    resourceNeeded[119] = 268435455;
                    resourceNeeded[120] = 268435455;
                    resourceNeeded[48] = 268435455;
                    resourceNeeded[0] = 268435455;
                    resourceNeeded[1] = 268435455;
                    resourceNeeded[15] = 268435455;
                    resourceNeeded[81] = 268435455;
                    // The first attempt at an unfinished campaign's last level marks one resource
                    // per campaign (146 + campaignIndex); any other level marks 145.
                    if (!campaignDone[campaignIndex] && attemptCount == 0 && levelIndex == campaignFirstLevels[campaignIndex] + campaignLevelCounts[campaignIndex] - 1) {
                        resourceNeeded[146 + campaignIndex] = 268435455;
                    } else {
                        resourceNeeded[145] = 268435455;
                    }
                    resourceNeeded[144] = 268435455;
                    if (campaignIndex == 0) {
                        markResourceVariant(149, 0);
                    } else {
                        markResourceVariant(149, 1);
                    }
                    resourceNeeded[150] = 268435455;
                    if (gameMode == 0) {
                        markResourceVariant(53, playerSides[1]);
                    } else {
                        resourceNeeded[53] = 268435455;
                    }
                    // Marks one resource per player faction, offset from 55.
                    resourceNeeded[55 + playerFactions[0]] = 268435455;
                    resourceNeeded[55 + playerFactions[1]] = 268435455;
                    // second pass over the level objects: mark the graphics they use
                    while (offset < objectData.length) {
                        int argCount = objectData[offset++] & 0xff;
                        short kind = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        // Skips facing, x and y, six bytes; the path is skipped as point count * 6
                        // bytes because each point has three two-byte values.
                        offset += 6;
                        for (int argIndex = 0; argIndex < argCount - 4; argIndex++) {
                            args[argIndex] = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8));
                        }
                        int pathBytes = (short) ((objectData[offset++] & 0xff) + ((objectData[offset++] & 0xff) << 8)) * 6;
                        offset += pathBytes;
                        if (kind == 16) {
                            args[1] = mapUnitType(args[1]);
                            int unitResource = unitTypeTable[args[1]][3];
                            resourceNeeded[unitResource] = 268435455;
                            continue;
                        }
                        if (kind == 3) {
                            resourceNeeded[args[1] + 11] = 268435455;
                            continue;
                        }
                        if (kind == 4) {
                            resourceNeeded[itemResourceIds[args[1]]] = 268435455;
                        }
                    }
                    // Nothing reads objectData after this pass, so stage 6 must follow stage 3.
                    objectData = null;
                    System.gc();
                    break;
                }
            case 7:
                openArchive("/6");
                // Archive "/6" holds resources 144 to 151, loaded from entries 0 to 7.
                for (int resource = 0; resource < 8; resource++) {
                    if (resourceNeeded[144 + resource] != 0) {
                        loadSprite(144 + resource, resource);
                    }
                }
                closeArchive();
                break;
            case 8:
                {
                    openArchive("/5");
                    // Archive "/5" holds resources 128 to 143, loaded from entries 0 to 15.
                    for (int resource = 0; resource < 16; resource++) {
                        if (resourceNeeded[128 + resource] != 0) {
                            loadSprite(128 + resource, resource);
                        }
                    }
                    closeArchive();
                    // Archive "/4" is left open: the default stages 9 to 20 load from it and the
                    // last of them closes it.
                    openArchive("/4");
                    sprites[93] = new Screen();
                    sprites[93].load(readEntry(82), 0);
                    sprites[29] = new Screen();
                    sprites[29].load(readEntry(18), 0);
                    sprites[114] = new Screen();
                    sprites[114].load(readEntry(103), 0);
                    sprites[116] = new Screen();
                    sprites[116].load(readEntry(105), 0);
                    sprites[47] = new Screen();
                    sprites[47].load(readEntry(36), 0);
                    sprites[91] = new Screen();
                    sprites[91].load(readEntry(80), 0);
                    int anyNeeded = 0;
                    for (int resource = 103; resource <= 106; resource++) {
                        if (resourceNeeded[resource] != 0) {
                            anyNeeded = 1;
                            break;
                        }
                    }
                    // Entry 94 goes into slot 105 only when none of resources 103 to 106 is
                    // marked.
                    if (anyNeeded == 0) {
                        sprites[105] = new Screen();
                        sprites[105].load(readEntry(94), 0);
                    }
                    sprites[113] = new Screen();
                    sprites[113].load(readEntry(102), 0);
                    break;
                }
            case 21:
                leftArrow = new Entity(0, null, 49, 0, 0, 3000);
                rightArrow = new Entity(0, null, 49, 8, 0, 3000);
                leftArrow.setAction(0);
                hoverIndex = -1;
                panelOffset = -41216;
                dragStart = -1;
                dragEnd = -1;
                panelState = 0;
                // Only gameMode 1 resets entity ids and both ready flags.
                if (gameMode == 1) {
                    Entity.resetIds();
                    localReady = false;
                    remoteReady = false;
                }
                resetEntityLists();
                scrollDelay = 0;
                occupantCount = 0;
                // Occupancy grid with one entry per tile; -1 means empty.
                tileOccupants = new short[tileCount];
                for (int tile = 0; tile < tileCount; tile++) {
                    tileOccupants[tile] = -1;
                }
                for (int index = 0; index < entityCount; index++) {
                    Entity entity;
                    if ((entity = entityList[index]) != null) {
                        // Types 3 and 4 are placed as structures and type 16 as units; other types
                        // are not placed here.
                        if (entity.type != 3 && entity.type != 4) {
                            if (entity.type == 16) {
                                placeUnit(entity, entity.getTarget(), 0, entity, true);
                            }
                        } else {
                            placeStructure(entity, null, true);
                        }
                    }
                }
                break;
            case 22:
                if (backBuffer == null) {
                    try {
                        // 288 pixels wide but clipped to 240, with a full height of 320.
                        graphics = (backBuffer = Image.createImage(288, 320)).getGraphics();
                    } catch (Exception error) {
                        logError(error, "bb");
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
                break;
            case 23:
                autoControlSet = false;
                // startingSide 1 or 2 selects side 0 or 1 automatically; 0 leaves the choice open
                // with autoControlSet false.
                if (startingSide == 1) {
                    selectSide(0);
                    autoControlSet = true;
                } else if (startingSide == 2) {
                    selectSide(1);
                    autoControlSet = true;
                }
                startTick = readClock();
                levelStarted = true;
                setPhase(2);
                centerOn(hero);
                // Multiplayer waits in state 20 with a 20000 connection timeout; otherwise the
                // briefing opens in state 4 with no menu item selected.
                if (isMultiplayer()) {
                    setState(20);
                    connectionTimeout = 20000;
                } else {
                    showBriefing();
                    selectedMenuItem = -1;
                    setState(4);
                }
                if (gameMode == 1) {
                    syncRemote();
                    sendState(true, false);
                }
                startMusic(0);
                break;
            default:
                {
                    // stages 9 to 20 load the remaining sprites, ten per stage
                    int batch = loadStage - 9;
                    int remaining;
                    int batchSize = (remaining = 117 - (batch > 0 ? batch * 10 : 0)) > 10 ? 10 : remaining;
                    int first;
                    for (int resource = first = 11 + (loadStage - 9) * 10; resource < first + batchSize; resource++) {
                        if (resourceNeeded[resource] != 0) {
                            loadSprite(resource, resource - 11);
                        }
                    }
                    // The last batch closes archive "/4", which stage 8 opened.
                    if (batch == 11) {
                        closeArchive();
                    }
                    break;
                }
        }
        System.gc();
        long stageEnd;
        // keep each stage at least 173 ms long
        if ((stageEnd = System.currentTimeMillis()) >= stageStart) {
            // Pads only while the level total is behind (loadStage + 1) * 173 ms: at stage 2 with
            // 346 ms counted and 50 ms spent, 396 < 519, so it sleeps 123 ms and counts 173; a
            // stage of 200 ms gives 546, which is not below 519, so it counts 200 with no sleep.
            if (loadElapsed + stageEnd - stageStart < (loadStage + 1) * 173) {
                try {
                    Thread.sleep(173 - stageEnd + stageStart);
                } catch (Exception ignored) {}
                loadElapsed += (long) 173;
            } else {
                loadElapsed += stageEnd - stageStart;
            }
        }
        // While connected in multiplayer, sends message 3 on every even stage.
        if (isMultiplayer() && engine.isConnected() && loadStage % 2 == 0) {
            engine.send((byte) 3, (byte) 0);
        }
    }
}
