/*
 * Holds the game's shared state and the MIDP canvas that drives it. Almost every field is static,
 * so all callers share one set of game, map, unit, menu, sound and loading values. The static
 * block fills default tables before any instance exists. The constructor then binds the MIDlet and
 * Display, builds the key lookup tables and registers itself as command listener. The platform
 * callbacks bracket visibility: hideNotify routes to pauseGame, which freezes input and adjusts
 * menu state, and showNotify clears the pause and restarts frame timing; errors are captured once
 * through recordError, and clampScroll keeps the camera's fixed-point offsets inside the map.
 */
import com.samsung.util.AudioClip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Registers itself as its own CommandListener in the constructor. Because the state is static, a
 * second instance would share and overwrite the same fields as the first.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Six rows of two colour values each, set in the static block.
     */
    private static int[][] gradientColors;
    private static int dirtyFlags;
    static BitmapFont[] sprites;
    private static BitmapFont activeBank;
    private static BitmapFont auxTileSet;
    private static int pressCount;
    private static boolean debugMode;
    /**
     * Both version strings start with the same placeholder text until something replaces them.
     */
    private static String pendingPath;
    private static String appVersion;
    /**
     * Names the standard MIDP application-descriptor attribute that holds the suite's version.
     */
    private static String versionKey;
    static int vibrationMode;
    private static boolean paused;
    private static int idleCountdown;
    private static boolean muted;
    private static long currentTime;
    private static int frameDelta;
    private static long frameTimer;
    private static long lastUpdateTime;
    private static long elapsedTime;
    private static Image splashImage;
    /**
     * Written only by recordError, and only while it is still null, so it keeps the first failure
     * reported.
     */
    private static Exception lastError;
    private static String lastErrorMessage;
    private static Image screenBuffer;
    private static Graphics mainGraphics;
    private static Graphics overlayGraphics;
    private static boolean musicEnabled;
    static int frameCounter;
    private static int stateTick;
    private static int previousState;
    private static int inputDelay;
    public static int aimAngle;
    public static int aimAngleFixed;
    private static int speedLevel;
    public static int controlMode;
    static boolean showUnitInfo;
    public static int cursorSlot;
    private static int shotVelX;
    private static int shotVelY;
    static GameUnit cursorSprite;
    static GameUnit[] blocks;
    private static int cursorTileX;
    private static int cursorTileY;
    private static long lastCursorMoveTime;
    private static long tickTime;
    private static GameUnit splashActor;
    private static int selectedIndex;
    private static int cursorX;
    private static int cursorY;
    private static int menuY;
    static int msgIndex;
    private static int menuBottom;
    private static byte[] dataBytes;
    private static int[][] pathPoints;
    private static int pathPointCount;
    private static GameUnit[] actorSlots;
    private static int[] slotFlags;
    private static int nextSlot;
    static int[][] actorTemplates;
    private static int[] slotUsed;
    static int[][] iconTable;
    private static int squadSize;
    private static boolean attacking;
    public static int deathCount;
    public static int shotsFired;
    private static int resourceBase;
    public static int shotsHit;
    static int enemyHits;
    public static int playerChoice;
    private static boolean extraTurn;
    static boolean bossAlive;
    static boolean scrolling;
    static boolean flying;
    private static boolean hasActed;
    private static boolean initialized;
    static int turnNumber;
    static int turnCount;
    static int bombCount;
    private static int flightTimer;
    static int turnKills;
    private static byte[] rawHeader;
    private static int hudTimer;
    private static int unlockCount;
    private static byte[][] levelThresholds;
    private static int hintIndex;
    public static int money;
    public static int reinforcements;
    public static int supplyPoints;
    private static int[] clipRect;
    private static byte[] sinTable;
    private static byte[] sqrtTable;
    static int[][] unitStats;
    static int[][] collisionData;
    static int[][][] animFrames;
    private static byte[] footFrames;
    private static byte[] cachedResource;
    public static final int[][] spriteDimensions;
    public static final int[] unitFrameCounts;
    private static int[] activeSequence;
    static int[][] dialogueTable;
    private static short[] frameIndices;
    private static byte[] fontBytes;
    private static byte[] levelBytes;
    private static short[] nodeParent;
    private static short[] nodeCost;
    public static byte[] frameMap;
    private static int openCount;
    private static int closedCount;
    public static GameUnit[] units;
    public static int unitCount;
    private static int currentUnit;
    public static GameUnit selectedUnit;
    public static GameUnit targetUnit;
    public static int buildingCount;
    public static GameUnit[] allUnits;
    public static int kills;
    public static int losses;
    public static int shotTotal;
    public static int hitTotal;
    public static int pickupCount;
    public static long elapsedMs;
    private static int[] actionTypes;
    private static GameUnit[] actionSprites;
    private static GameUnit[] actionEffects;
    private static int[] actionX;
    private static int[] actionY;
    private static int[] actionTicks;
    private static int[] actionFlags;
    public static int[] actionParams;
    static int actionTail;
    static int actionHead;
    private static boolean shotLanded;
    private static int blockingAction;
    private static boolean cameraOnShot;
    public static GameUnit obstacle;
    private static GameUnit currentSprite;
    private static boolean spotted;
    private static int freeSlot;
    static boolean fogEnabled;
    static boolean revealAll;
    private static int effectCount;
    private static GameUnit[] effects;
    private static int pathTarget;
    private static int actionResult;
    static int cameraTargetX;
    static int cameraTargetY;
    static int lastViewX;
    private static int lastViewY;
    /**
     * Gates clampScroll: while this is false, the camera offsets are left unclamped.
     */
    private static boolean fireHeld;
    static boolean cameraCentered;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraOffsetTargetX;
    private static int pauseTimer;
    private static boolean inBattle;
    static int lastInputKey;
    static int phase;
    private static int nextGameState;
    static int difficulty;
    private static boolean tutorialEnabled;
    private static boolean[] campaignUnlocked;
    private static boolean[] campaignStarted;
    private static boolean[] campaignCompleted;
    private static int[] campaignProgress;
    private static int[] campaignLevelCounts;
    private static int[] campaignFirstLevel;
    private static int levelIndex;
    static int campaignIndex;
    private static int specialTargetY;
    private static int nextLevel;
    private static int levelRating;
    private static boolean isDragging;
    private static GameUnit cursorActor;
    /**
     * clampScroll reads and writes its offsetX and offsetY as 8.8 fixed-point values. It must be
     * non-null whenever fireHeld is true, or clampScroll throws a NullPointerException.
     */
    static GameUnit camera;
    static int selectedWeapon;
    private static int frameIndex;
    private static long lastBombTick;
    private static long lastSpawnTime;
    private static int pendingAction2;
    private static boolean introDone;
    private static boolean tutorialActive;
    static boolean compact;
    static boolean autoPlay;
    static boolean autoAim;
    private static int offsetX;
    private static int offsetY;
    private static int viewOffsetX;
    private static int viewHeight;
    private static boolean inLevel;
    private static int animSpeed;
    private static GameUnit activeUnit2;
    private static int readyThreshold;
    static int viewOffsetY;
    /**
     * Viewport size in pixels that clampScroll subtracts from the map size; both dimensions
     * default to 128 in the static block.
     */
    static int clipWidth;
    static int clipHeight;
    private static GameUnit[] bullets;
    private static int bulletCount;
    public static int[] choiceIndex;
    public static int[] hiddenFlags;
    private static int[] pendingDamage;
    private static int[] teamHp;
    private static int[] shownTeamHp;
    private static int[] maxTeamHp;
    private static int[] dirtyFlags2;
    public static int[] teamPalettes;
    public static int activeSlot;
    public static boolean turnOver;
    private static boolean turnEnding;
    public static int heroKills;
    private static int lastTileIndex;
    public static int turnScore;
    private static long elapsedFrames;
    private static long bestTime;
    private static int lastSecondsLeft;
    private static boolean dirty;
    private static boolean humanControl;
    private static boolean playAlert;
    public static boolean autoMode;
    private static boolean allowPause;
    private static boolean hpChanging;
    private static int shotsLeft;
    private static boolean finished;
    private static boolean needUnitSelection;
    private static int[] levelScores;
    public static boolean isPlayerTurn;
    private static int totalScore;
    private static boolean timeWarningShown;
    private static int[] specialsUsed;
    private static int powerGainedThisTurn;
    private static GameUnit aiController;
    private static int countdown;
    private static boolean isFloating;
    private static int floatTimer;
    private static int floatX;
    static int floatY;
    private static int bannerTimer;
    private static int lastKeyState;
    private static int bannerY;
    private static int bannerColor;
    private static int bannerIconIndex;
    private static BitmapFont bannerText;
    private static boolean specialMenuOpen;
    private static int specialSlide;
    private static int specialState;
    private static GameUnit pathValidator;
    public static GameUnit pathGoal;
    private static int aiTargetIndex;
    private static int[] aiTargetIndices;
    private static int aiTargetCount;
    private static boolean aiAiming;
    public static boolean lastAttackMade;
    public static int streakCount;
    private static boolean aiUsesCover;
    private static int aiCoverX;
    private static int aiCoverY;
    private static int pathPointIndex;
    private static boolean aiMoved;
    private static int aiPriorityTarget;
    public static int[] rankThresholds;
    static int[] rankBonuses;
    private static boolean endingFlag;
    private static int lastLevel;
    private static byte[] tileData;
    static byte[] tileFlags;
    private static byte[] levelScript;
    static int mapWidth;
    static int mapHeight;
    /**
     * Map size in pixels; clampScroll uses it together with clipWidth and clipHeight to derive the
     * lowest allowed camera offset.
     */
    static int worldWidth;
    static int worldHeight;
    private static int nodeCapacity;
    private static boolean[] tileWalkable;
    private static int[] actorTypeMap;
    private static int readPos;
    private static int[] spriteRefs;
    private static long lastTickTime;
    private static int loadingBarWidth;
    private static int loadingBarHeight;
    private static short[] resourceIds;
    private static byte[] textWidths;
    private static int loadingResource;
    private static int loadTotal;
    private static boolean loadingDone;
    private static boolean levelWon;
    private static boolean restartRequested;
    private static int dialogChoice;
    private static int returnScreen;
    private static boolean stateChanged;
    private static boolean stateEntered;
    private static boolean backgroundDrawn;
    private static boolean bonusUnlocked;
    private static int currentCommand;
    private static boolean inputHandled;
    private static int nextFlow;
    private static int[][] menus;
    private static int menuLayoutIndex;
    private static int menuX;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuLineHeight;
    private static int pageIndex;
    /**
     * Holds one entry per menus row and is sized from it in the static block; pauseGame
     * writes entries 1 and 6 directly.
     */
    private static int[] menuCursor;
    private static int menuDepth;
    private static int redrawFlags;
    private static int leftSoftLabel;
    private static int rightSoftLabel;
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * The eight body directions are consecutive values starting at campaignFirstLevel[0], and the eight
     * turret directions start at campaignFirstLevel[1]. The static block assigns them.
     */
    private static byte bodyN;
    private static byte bodyNE;
    private static byte bodyE;
    private static byte bodySE;
    private static byte bodyS;
    private static byte bodySW;
    private static byte bodyW;
    private static byte bodyNW;
    private static byte turretN;
    private static byte turretNE;
    private static byte turretE;
    private static byte turretSE;
    private static byte turretS;
    private static byte turretSW;
    private static byte turretW;
    private static byte turretNW;
    private static int nextSpawnTick;
    private static short freeHead;
    static GameUnit[] cacheScreens;
    static short[] nextLinks;
    static short[] cellHeads;
    private static GameUnit[] smokeParticles;
    private static GameUnit[] levelScreens;
    private static int levelScreenCount;
    private static int actorCounter;
    static int cellCount;
    private static int dirtyMinX;
    private static int dirtyMaxX;
    private static int dirtyMinY;
    private static int dirtyMaxY;
    private static GameUnit[] allSprites;
    private static int spriteCount;
    static GameUnit[] spriteSlots;
    static int objectCount;
    static GameUnit[] objects;
    private static byte[] layerMap;
    private static boolean pendingExit;
    static byte[] saveData;
    private static boolean soundEnabled;
    private static long lastSoundTime;
    private static AudioClip[] sounds;
    private static long musicStartTime;
    private static int keyDelay;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysLast;
    private static int keyHoldTicks;
    private static int keysQueued;
    private static int keysJustReleased;
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueSize;
    private static int[] textSectionOffsets;
    private static byte[] textData;
    private static short[] textIndex;
    /**
     * Static and initially null, separate from the per-instance backGraphics below.
     */
    private static Graphics graphics = null;
    static int gameState;
    private static long lastTime;
    private static Display display;
    private static boolean isPainting;
    static MIDlet midlet;
    /**
     * Static field initializers run in textual order before the static block, so this value is
     * already set when the block executes.
     */
    private static int frameDelayMs = 71;
    /**
     * Per-instance and seeded in the constructor with the same timestamp as oldTime.
     */
    private long lastFrameTime;
    /**
     * Per instance, unlike the static screenBuffer and mainGraphics.
     */
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    private static int frameTime;
    private static long oldTime;
    private static int absoluteTime;
    private static int fps;
    /**
     * Both tables stay null until the first GameCanvas is constructed, because only the
     * constructor creates them.
     */
    private static Hashtable keyCodeMap;
    private static Hashtable keyActionMap;
    /**
     * Declared above the angle fields, so it is already 256 when their initializers call
     * degreesToIndex.
     */
    private static int sinResolution = 256;
    private static Random random;
    private static int[] sineTable;
    private static int tableSize = 256;
    /**
     * These initializers run in textual order: fields declared above already hold their values
     * here, but fields assigned in the static block below are still at their defaults when
     * degreesToIndex is called.
     */
    private static int angle90 = degreesToIndex(90);
    private static int angle180 = degreesToIndex(180);
    private static int angle270 = degreesToIndex(270);
    private static int angle360 = degreesToIndex(360);
    private static String currentPath;
    private static InputStream resourceStream;
    private static int streamOffset;
    private static short blockEnd;
    private static int[] decodedInts;
    private static short blockCount;
    private static short[] blockOffsets;
    private static int blockIndex;
    private static byte[] skipBuffer;
    /**
     * Explicitly starts at 0.
     */
    private static int objectBytesRead = 0;
    private static RecordStore recordStore;

    /*
     * State the actor class reads and writes: the target search, the crossing point of the last
     * segment test, the outlines of objects, the level rules its kill code checks, the trigger
     * event that waits for the message bar, and a ring of seven timed marks that its order triggers
     * scan. No level data in this version sets the rules or the marks, so they keep their defaults.
     */
    static int aimX;
    static int aimY;
    static int closestX;
    static int closestY;
    static int bestRange;
    static long bestCost;
    static int hitX;
    static int hitY;
    static int[][][] buildingShapes;
    static int weaponIndex;
    static int screenOffsetX;
    static int shakeTimer;
    static int savedTile;
    static int selectedOption;
    static GameUnit cursorTarget;
    static int cursorTimer;
    static boolean challengeMode;
    static boolean challengeKill;
    static boolean oneHitKill;
    static int killRule;
    static boolean killRuleMet;
    static boolean battleOver;
    static int siegeDestroyed;
    static boolean moveLocked;
    static boolean chargeDisabled;
    static int moveCounter;
    static int moveTeam;
    static int[] counters = new int[24];
    static int queuedEvent = -1;
    static int noiseHead;
    static int noiseTail;
    static int[] noiseTimers = new int[7];
    static int[] noiseTeams = new int[7];
    static int[] noiseX = new int[7];
    static int[] noiseY = new int[7];

    static {
        int[] spareIds = {156, 157};
        byte[] offsetTriples = {17, 0, -2, 0, 15, 0};
        byte[] frameSteps = {8, 2, -2, 2, -2, 3, -2, 4, 3, 3, 3, 3, -2, 3, -2, 3, -2, 3, -2, 2, -2, 4, 8, 2, 8, 3, 8, 3, 8, 3,
                12, 1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1, -2, 1};
        int[] greyShades = {16777215, 12500670, 10526880, 8553090};
        // Rows three and six repeat the same value in both slots.
        gradientColors = new int[][]{{13634568, 16252928}, {25792, 4232424}, {16777215, 16777215}, {8128773, 11275014},
                {131688, 197547}, {16777215, 16777215}};
        byte[][] singleBytes = {{0}, {1}};
        // Starts true, so the first pass through the game can tell it has not run before.
        debugMode = true;
        pendingPath = "x.x.x";
        appVersion = "x.x.x";
        versionKey = "MIDlet-Version";
        vibrationMode = 0;
        paused = false;
        // Starts at -1; pauseGame sets it to 2 in one case.
        idleCountdown = -1;
        lastUpdateTime = -1L;
        splashImage = null;
        int[] debugColors = {16711680, 65280, 255, 16776960, 16711935, 65535, 8323072, 32512, 127, 8355584, 8323199, 32639,
                16777215, 8355711};
        musicEnabled = true;
        // -1 is never a valid array index, so neither selection points at an entry at start-up.
        selectedIndex = -1;
        msgIndex = -1;
        // Fixed capacity of 20 entries, each three ints wide.
        pathPoints = new int[20][3];
        int[] translucentColors = {Integer.MIN_VALUE, -2141891243, -2136298838, -2130706433, -2130771968, -2139095040, -2130706688,
                -2139062272, -2147418368, -2147450880, -2147418113, -2147450752, -2147483393, -2147483520, -2130771713,
                -2139094912};
        // Every index maps to itself except 24, 25, 36, 37 and 39, which hold -1. The table has 43
        // entries, indices 0 to 42.
        slotUsed = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, -1, -1, 26,
                27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, 38, -1, 40, 41, 42};
        // Eight rows of three bytes each; the values in every row rise from left to right.
        levelThresholds = new byte[][]{{50, 75, 100}, {3, 8, 16}, {2, 4, 6}, {2, 3, 4}, {3, 5, 8}, {1, 3, 5}, {1, 3, 5}, {1, 2, 3}};
        hintIndex = -1;
        // Sized 4, while the campaignUnlocked, campaignStarted, campaignCompleted, campaignProgress and
        // campaignLevelCounts arrays below are sized 5.
        clipRect = new int[4];
        sinTable = null;
        sqrtTable = null;
        // Parallel 16-entry tables. Both hold -2 at index 10, and the rest of their entries are 1
        // or -1.
        footFrames = new byte[]{1, 1, 1, 1, -1, -1, -1, -1, 1, 1, -2, 1, 1, 1, 1, 1};
        cachedResource = new byte[]{1, 1, 1, 1, -1, 1, 1, -1, 1, 1, -2, 1, -1, 1, 1, 1};
        // The final modifier fixes only the array reference; the four width and height pairs
        // inside can still be changed.
        spriteDimensions = new int[][]{{284, 512}, {284, 512}, {512, 256}, {512, 256}};
        // One frame count for each of 13 entries.
        unitFrameCounts = new int[]{12, 14, 11, 11, 14, 14, 12, 14, 14, 14, 14, 14, 14};
        String[] actionNames = {"none                ", "rotate              ", "move_with_targeting ", "move                ",
                "shoot               ", "special_artillery   ", "unit_fire           ", "special_paradrop    ",
                "start_special_attack", "special_flare       ", "garrison_infantry   ", "ungarrison_infantry ",
                "sa_close            "};
        freeSlot = -1;
        effects = new GameUnit[10];
        nextGameState = -1;
        // These five arrays run in parallel, one slot per special, so index i in one refers to the
        // same special in all of them.
        campaignUnlocked = new boolean[5];
        campaignStarted = new boolean[5];
        campaignCompleted = new boolean[5];
        campaignProgress = new int[5];
        campaignLevelCounts = new int[]{6, 6, 0, 1, 0};
        // Must be assigned before the direction bytes further down, which are computed from
        // entries 0 and 1.
        campaignFirstLevel = new int[]{0, 6, 12, 12, 13};
        int[] teamColors = {-44800, -16751162, -16751162, -44800, -44800};
        levelIndex = -1;
        nextLevel = -1;
        // Both clip dimensions are 128, which gives clampScroll a 128×128 viewport until they
        // change.
        viewOffsetY = 12;
        clipWidth = 128;
        clipHeight = 128;
        // Capacity of 30 visible objects at a time.
        bullets = new GameUnit[30];
        bannerText = null;
        specialState = 0;
        int[] rankColors = {65280, 120833, 310276};
        aiTargetIndices = new int[10];
        // Two groups of four thresholds, each group ending at 100. rankBonuses is split the same
        // way, each group ending at 0.
        rankThresholds = new int[]{30, 50, 70, 100, 40, 65, 91, 100};
        rankBonuses = new int[]{30, 20, 15, 0, 40, 30, 25, 0};
        endingFlag = false;
        lastLevel = -1;
        actorTypeMap = new int[]{43, 119, 44, 45, 46, 47, 41, 118};
        // 161 slots, filled elsewhere.
        spriteRefs = new int[161];
        loadingBarWidth = 50;
        loadingBarHeight = 4;
        // The id table is created inside the size expression, so the loaded-flag array always has
        // exactly one byte per id (18 here).
        textWidths = new byte[(resourceIds = new short[]{2, 3, 4, 5, 6, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611,
                612}).length];
        loadingResource = -1;
        restartRequested = false;
        // The -1 values mark "none pending" for the state, transition target and popup.
        dialogChoice = -1;
        backgroundDrawn = false;
        bonusUnlocked = true;
        currentCommand = -1;
        inputHandled = true;
        nextFlow = -1;
        // Each row describes one menu; its length sizes the per-menu cursor table.
        menuCursor = new int[(menus = new int[][]{{175, 181, 178, 0, 218, 0, 219, 0, 179, 0, 180, 0, 221, 0, 181, 0},
                {175, 174, 501, 4, 497, 0, 499, 0, 500, 0, 139, 0, 180, 0, 178, 0, 181, 0},
                {175, 174, 179, 0, 146, 0, 139, 0, 149, 0}, {175, 174, 219, 0, 214, 0, 215, 0, 216, 0},
                {175, 174, 217, 0, 118, 0, 119, 0}, {175, 174, 270, 0, 184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 189, 0},
                {175, 22, 22, 8, 0, 0, 1, 0}, {175, 174, 22, 4, 497, 0, 525, 0, 526, 2, 537, 0, 538, 0},
                {11, 22, 22, 64, 134, 0, 135, 0, 136, 0, 137, 0, 22, 0, 138, 0}, {11, 22, 22, 64, 151, 0},
                {22, 22, 22, 192, 23, 0}, {22, 22, 22, 192, 160, 32}, {22, 174, 81, 393296, 93, 0},
                {22, 174, 82, 80, 94, 0}, {22, 174, 83, 80, 96, 0}, {22, 174, 84, 80, 100, 0},
                {22, 174, 86, 80, 102, 0}, {22, 174, 90, 80, 158, 393248, 106, 0, 22, 0, 158, 32, 108, 0},
                {22, 174, 221, 80}}).length];
        // Both soft-key labels start at the same text index and neither Command exists yet.
        leftSoftLabel = 22;
        rightSoftLabel = 22;
        leftCommand = null;
        rightCommand = null;
        // With campaignFirstLevel[0] = 0, the body bytes run 0 (N) through 7 (NW) clockwise.
        bodyN = (byte) campaignFirstLevel[0];
        bodyNE = (byte) (campaignFirstLevel[0] + 1);
        bodyE = (byte) (campaignFirstLevel[0] + 2);
        bodySE = (byte) (campaignFirstLevel[0] + 3);
        bodyS = (byte) (campaignFirstLevel[0] + 4);
        bodySW = (byte) (campaignFirstLevel[0] + 5);
        bodyW = (byte) (campaignFirstLevel[0] + 6);
        bodyNW = (byte) (campaignFirstLevel[0] + 7);
        // With campaignFirstLevel[1] = 6, the turret bytes run 6 (N) through 13 (NW), so bodyW and
        // turretN are both 6, and bodyNW and turretNE are both 7.
        turretN = (byte) campaignFirstLevel[1];
        turretNE = (byte) (campaignFirstLevel[1] + 1);
        turretE = (byte) (campaignFirstLevel[1] + 2);
        turretSE = (byte) (campaignFirstLevel[1] + 3);
        turretS = (byte) (campaignFirstLevel[1] + 4);
        turretSW = (byte) (campaignFirstLevel[1] + 5);
        turretW = (byte) (campaignFirstLevel[1] + 6);
        turretNW = (byte) (campaignFirstLevel[1] + 7);
        byte[] directionTable = {bodyE, bodyN, bodyNE, bodyN, bodyNE, bodyN, bodyE, bodyN, bodyN, bodyNE, bodyNE, bodyNE, bodyNE, bodyNE, bodyN, bodyNE,
                bodyE, bodyE, bodySE, bodyN, bodyN, bodyE, bodySE, bodyE, bodyE, bodySE, bodyW, bodySE, bodyE, bodySE, bodyS, bodySE, bodyS,
                bodyS, bodyW, bodyS, bodySE, bodyS, bodySW, bodyS, bodySW, bodySW, bodyNW, bodyW, bodyS, bodySW, bodySW, bodySW, bodyS, bodyW, bodyW, bodyW,
                bodySE, bodyW, bodyNW, bodySW, bodySW, bodyNW, bodyW, bodyNW, bodyW, bodyNW, bodyNW, bodyNW, turretN, turretN, turretN, turretN, turretNE, turretN, turretN, turretN,
                turretSE, turretE, turretNE, turretNE, turretE, turretNE, turretN, turretNE, turretS, turretSE, turretNE, turretE, turretE, turretE, turretSE, turretNE, turretS, turretSE, turretNE, turretSE, turretE,
                turretSE, turretNE, turretSE, turretNW, turretW, turretSE, turretE, turretSW, turretS, turretS, turretS, turretW, turretSW, turretS, turretSW, turretSW, turretSW, turretNW, turretS, turretW, turretW,
                turretNW, turretS, turretSW, turretW, turretNW, turretW, turretW, turretNW, turretS, turretNW, turretSW, turretNW, turretNW, turretNW};
        freeHead = -1;
        cacheScreens = null;
        nextLinks = null;
        cellHeads = null;
        // Fixed pools: 20 smoke particles and 50 debris objects.
        smokeParticles = new GameUnit[20];
        levelScreens = new GameUnit[50];
        // The minimum starts above the maximum, so the bounds begin as an empty range.
        dirtyMinX = 1000;
        dirtyMaxX = -1000;
        dirtyMinY = 1000;
        dirtyMaxY = -1000;
        // Fixed capacities: 150 map objects, 165 objects in total and 60 trees.
        allSprites = new GameUnit[150];
        spriteSlots = new GameUnit[165];
        objects = new GameUnit[60];
        layerMap = new byte[]{6, 7, 2, 4};
        pendingExit = true;
        soundEnabled = true;
        // Nineteen clip slots, empty until clips are loaded.
        sounds = new AudioClip[19];
        // A 32-slot key buffer addressed through keyQueueTail and keyQueueSize.
        keyQueue = new int[32];
        // Twenty increasing offsets starting at 0; consecutive entries bound one section of the
        // text data.
        textSectionOffsets = new int[]{0, 213, 492, 623, 626, 629, 634, 638, 641, 646, 650, 654, 656, 658, 663, 667, 672, 677, 683,
                687};
    }

    /**
     * Called by the platform when the canvas becomes visible. It undoes the pause flag set by
     * hideNotify, but it does not restore the menu cursor or redrawFlags values that pauseGame
     * overwrote.
     */
    public final void showNotify() {
        // Yields first so other threads can run before state is reset.
        Thread.yield();
        paused = false;
        dirtyFlags = -1;
        // Clears buffered input so keys pressed while the canvas was hidden are not acted on.
        lockInput(5);
        // Restarts frame timing from now and zeroes the delay, so time spent hidden is not counted
        // as one long frame.
        frameTimer = System.currentTimeMillis();
        frameDelta = 0;
        // Set to 2 on every return to visibility.
        inputDelay = 2;
    }

    /**
     * Called by the platform when the canvas leaves the screen. It does all its work through
     * pauseGame.
     */
    public final void hideNotify() {
        // A hide notice for a canvas that is still shown is the host showing it again: after a
        // second setCurrent of the canvas, MicroEmulator sends its hide notice last.
        if (isShown()) {
            return;
        }
        Thread.yield();
        pauseGame();
    }

    /**
     * Both arguments arrive as Object and are cast to MIDlet and Display; passing any other type
     * throws a ClassCastException.
     */
    GameCanvas(Object midletObject, Object displayObject) {
        super();
        // Starts with no valid state (-1) and with the run flag set.
        gameState = -1;
        isPainting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Called only after display has been assigned, since the call may rely on it.
        showCanvas();
        // keyActionMap is created first, then keyCodeMap is created and filled in a single chained
        // expression.
        keyActionMap = new Hashtable();
        // Maps raw key codes to game key indices.
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        // The codes 48 to 57 are the MIDP number keys 0 to 9. For example, key 2 maps to 1, key 8
        // to 2, key 4 to 3, key 6 to 4 and key 5 to 5.
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        // 35 and 42 are the MIDP pound and star key codes, which map to 17 and 16.
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(4227072), new Integer(18));
        keyCodeMap.put(new Integer(8454144), new Integer(19));
        // keyActionMap sends one code to 5 and four codes to 1 to 4, the same indices the number
        // keys 5, 2, 8, 4 and 6 produce in keyCodeMap. Both tables use Integer keys, so lookups
        // depend on Integer equality rather than identity.
        keyActionMap.put(new Integer(8470560), new Integer(5));
        keyActionMap.put(new Integer(1028), new Integer(1));
        keyActionMap.put(new Integer(2304), new Integer(2));
        keyActionMap.put(new Integer(4112), new Integer(3));
        keyActionMap.put(new Integer(8256), new Integer(4));
        // Both timestamps start equal, so the first measured frame begins from zero elapsed time.
        oldTime = System.currentTimeMillis();
        lastFrameTime = oldTime;
        // Routes this canvas's Commands to this object's commandAction.
        setCommandListener(this);
    }

    /**
     * Also reached through hideNotify. It clears the held key and input, and resets part of the
     * menu state so the game resumes from a known menu position.
     */
    public final void pauseGame() {
        paused = true;
        dirtyFlags = -1;
        lockInput(3);
        // Only in state 4, and only when isAutoModeActive reports true, does this assign
        // idleCountdown.
        if (gameState == 4 && isAutoModeActive()) {
            idleCountdown = 2;
        }
        // Writes directly into the cursor table for menus 1 and 6; the table has 19 entries, so
        // both indices are in range.
        menuCursor[6] = 1;
        menuCursor[1] = 0;
        // Overwrites redrawFlags with 63 on every pause.
        redrawFlags = 63;
    }

    // Keeps only the first error reported.
    private static void recordError(Exception error, String message) {
        // The message is stored only together with the first error. A later call is ignored even
        // if its message differs, and a null error leaves the slot open for the next call.
        if (lastError == null) {
            lastError = error;
            lastErrorMessage = message;
        }
    }

    // Keeps the camera offset (8.8 fixed point) inside the map bounds.
    private static void clampScroll() {
        // Returns without touching the camera while fireHeld is false.
        if (!fireHeld) {
            return;
        }
        // Subtraction binds tighter than the shift, so this is -((worldWidth - clipWidth) << 8). For
        // example, a 512-pixel-wide map with a 128 clip gives -(384 << 8) = -98304.
        int minX = -(worldWidth - clipWidth << 8);
        int minY = -(worldHeight - clipHeight << 8);
        // The upper limit is 0 and the lower limit is minX, applied in that order. If the map is
        // narrower than the clip, minX is positive and the second test wins, so the offset ends at
        // minX.
        if (camera.posX > 0) {
            camera.posX = 0;
        }
        // Clamping the offset to this minimum stops the view scrolling past the map's right or
        // bottom edge.
        if (camera.posX < minX) {
            camera.posX = minX;
        }
        if (camera.posY > 0) {
            camera.posY = 0;
        }
        if (camera.posY < minY) {
            camera.posY = minY;
        }
    }

    /*
     * Runs the game's screen flow and map play from static state: it switches menu and play states,
     * draws unit bars over the map, keeps a fixed pool of 20 short-lived actors, tests whether a unit
     * may step onto a map tile, records per-unit-type progress, and supplies fixed-point math helpers.
     * All methods share the static fields, so each call depends on what earlier calls left behind;
     * setState, for example, reads the old gameState before replacing it. World positions carry 8
     * fractional bits (value >> 8 gives pixels), and the map is a grid of 16 by 8 pixel tiles indexed
     * as x + y * mapWidth.
     */
	
	// Switches to a new game state and prepares the matching menu.
	private static void setState(int newState) {
        // Saved before gameState is replaced, so cases 24, 25, 33 and 34 can act on the state the
        // player came from.
        int oldState = gameState;
        
        int itemIndex = 0;
        
        gameState = newState;
        // Cleared on every switch, so no sub-state carries over from the previous state.
        stateTick = -1;

        switch (newState) {
            case -1:
                stopSounds();
                // Saving happens only when an exit was requested; sounds are stopped first either
                // way.
                if (pendingExit != false) {
                    saveGame();
                }
                return;
                
            case 1:
                updateSoftKeys(22, 22);
                return;
                
            case 4:
                menuCursor[1] = 0;
                inLevel = true;
                // All bits set so that every part of the screen is redrawn on entry to play.
                dirtyFlags = 0xFFFFFFFF;
                return;
                
            case 5:
                layoutMenu(6);
                redrawFlags = 63;
                return;
            case 6:
                stopSounds();
                redrawFlags = 63;
                
                // The two option values 139 and 140 are swapped so the item shows the setting
                // opposite to the current mirrored state, as in case 32.
                int oldValue = soundEnabled ? 140 : 139;
                int newValue = soundEnabled ? 139 : 140;
                replaceItemValue(1, oldValue, newValue);
                
                // Flag 2 is set on the item with value 500 only when difficulty is 2, and cleared
                // otherwise.
                setItemFlagByValue(1, 500, 2, difficulty == 2);
                
                dirtyFlags = 7;
                layoutMenu(1);
                return;
            case 7:
            	pageIndex = 0;
            	byte[] itemZeroData = getResource(422);
            	String itemZeroStr = new String(itemZeroData);
            	
            	// indexOf finds the placeholder text; -1 means it is absent and the entry is left
            	// unchanged.
            	itemIndex = itemZeroStr.indexOf(pendingPath);
            	Object item0 = null;
            	
				// Patch the version text into the packed entry where the placeholder is found
				if (itemIndex >= 0)
				{
					int size = pendingPath.length();
					for (int i = 0; i < size && i < appVersion.length(); i++)
					{
						// Writes straight into textData at the entry's offset, so later reads of
						// entry 422 see the change; at most the shorter of the two string lengths
						// is copied.
						textData[textIndex[422] + itemIndex + i] = (byte)appVersion.charAt(i);
					}
				} 
                
                layoutMenu(18);
            	redrawFlags = 0x3F;
                return;                
            
            case 10:
                updateSoftKeys(22, 22);
                stopSounds();
                return;
                
            case 11:
                updateSoftKeys(22, 22);
                return;
            
            case 12:
            	layoutMenu(0);
            	redrawFlags = 0x3F;
            	return;
            case 13:
                setMenuItem(42, 14, 1);
                return;
            case 14:
                soundEnabled = true;
                // Re-enters setState, so gameState ends at 1, not 14, with mirrored already true.
                setState(1);
                return;
            
            case 17:
            	redrawFlags = 0x3F;
            	return;
            	
            case 23:
                return;
                
            case 24:
                // The chosen unit type's progress is wiped only on difficulty 1 when arriving from
                // state 5, then saved at once.
                if (difficulty==1 && oldState == 5) {
                    campaignProgress[campaignIndex] = 1;
                    saveData[8+campaignIndex] = 0;
                    saveData[10+campaignIndex] = 0;
                    saveData[12+campaignIndex] = 0;
                    saveData[14+campaignIndex] = 0;
                    saveData[16+campaignIndex] = 0;
                    saveData[18+campaignIndex] = 0;
                    saveData[20+campaignIndex] = 0;
                    saveData[22+campaignIndex] = 0;
                    saveData[24+campaignIndex] = 0;
                   
                    // Clears the 16 per-level entries (visited bit and tier) for this unit type.
                    for (int i=0; i<16; i++) {
                          saveData[26+(i<<1)+campaignIndex] = 0;
                    }
                    for (int i=0; i<campaignLevelCounts[campaignIndex]; i++) {
                          // Four-byte records start at 142, one per side, at index
                          // campaignFirstLevel[type] + i.
                          writeInt(saveData, 142+((i+campaignFirstLevel[campaignIndex])<<2), 0x00000000);
                    }
                    if (campaignIndex == 0) {
                    rawHeader[6] = 0;
                    rawHeader[5] = 0;
                    rawHeader[1] = 0;
                    } else if (campaignIndex == 1) {
                        rawHeader[0] = 0;
                        rawHeader[7] = 0;
                        rawHeader[4] = 0;
                        rawHeader[8] = 0;
                    } else if (campaignIndex == 2) {
                        rawHeader[9] = 0;
                        rawHeader[11] = 0;
                        rawHeader[10] = 0;
                        rawHeader[8] = 0;
                    }
                    totalScore = 0;
                    saveGame();
                }
                
                // Each item is given value 184 + campaignFirstLevel[type] + i and locked when i is not
                // below the unlocked count; with campaignProgress 3, items 0 to 2 are open and 3 onward
                // get flag 1.
                for (int i=0; i<getItemCount(5); i++) {
                    setItemValue(5, i, 184+campaignFirstLevel[campaignIndex]+i);
                    setItemFlag(5, i, 1, i>(campaignProgress[campaignIndex]-1));
                }
                
                // The loop keeps overwriting, so menuCursor[5] ends at the last unlocked
                // item; if none is unlocked it keeps its old value.
                for (int i=0; i<getItemCount(5); i++) {
                    if (!hasItemFlag(5, i, 1)) {
                    	menuCursor[5] = i;
                    }
                }
                layoutMenu(5);
            	redrawFlags = 0x3F;
                return;
                
            case 25:
                // The cursor is reset only when arriving from state 33; other routes keep the
                // previous position.
                if (oldState == 33) {
                	menuCursor[4] = 0;
                }
                layoutMenu(4);
            	redrawFlags = 0x3F;
            	return;
                
            case 27:
                return;
                
            case 28:
                return;
                
            case 29:
                // gameState is 4 after this call; introDone is set only after the state-4 setup
                // has run.
                setState(4);
                introDone = true;
                return;
                
            case 30:
            	resetGameData(true);
            	layoutMenu(9);
            	redrawFlags = 0x3F;
            	return;
                
            case 31:
            	// Set first unit
            	GameUnit u = units[0];
                u.setFlags(1);
                int[] attrs = u.attributes;
                GameUnit child = u.getSlotUnit(0);
                child.attributes[36] = 3;
                attrs[36] = 3;
                // Screen coordinates are turned into camera-relative fixed-point positions before
                // refresh.
                u.posX = toCameraX(14);
                u.posY = toCameraY(126);
                u.update();
                
                // Set last unit
                u = units[unitCount - 1];
                u.setFlags(1);
                attrs = u.attributes;
                child = u.getSlotUnit(0);
                child.attributes[36] = 5;
                attrs[36] = 5;
                u.posX = toCameraX(114);
                u.posY = toCameraY(126);
                u.update();
                
                units[0].releaseAttached();
                unlinkUnit(units[0]);
                u.releaseAttached();
                unlinkUnit(u);
                return;


            case 32:
            	menuCursor[2] = 0;
            	redrawFlags = 0x3F;
            	
            	replaceItemValue(2, soundEnabled ? 140 : 139, soundEnabled ? 139 : 140);
            	replaceItemValue(2, vibrationMode == 0 ? 147 : 146, vibrationMode == 0 ? 146 : 147);
                layoutMenu(2);
                return;
                
            case 33:
                if (oldState == 12) {
                	menuCursor[3] = 0;
                }
                // Item 214 gets flag 2 only when the first two unit types both have exactly one
                // unlocked level.
                setItemFlagByValue(3, 214, 2, campaignProgress[0]==1 && campaignProgress[1]==1);
                layoutMenu(3);
            	redrawFlags = 0x3F;
             	return;
             	
            case 34:
            	// Remembers the calling state so this page can return to it.
            	nextFlow = oldState;
            	pageIndex = 0;
            	redrawFlags = 0x3F;
            	layoutMenu(12);
            	return;
            	
            case 35:
            	layoutMenu(7);
            	redrawFlags = 0x3F;
            	dirtyFlags = 0xFFFFFFFF;
                return;
                
            case 36:
                layoutMenu(8);
            	redrawFlags = 0x3F;
                return;
                
            case 37:
            	vibrationMode = 0;
            	setMenuItem(43, 16, 11);
            	menuCursor[6] = 0;
            	return;
            	
            case 38:
            	setMenuItem(43, 16, 11);
            	menuCursor[6] = 0;
                return;
                
            case 39:
                layoutMenu(10);
            	redrawFlags = 0x3F;
                return;
                
            case 40:
                layoutMenu(11);
            	redrawFlags = 0x3F;
                return;

        }
    }
	
	private static void drawUnitBars(GameUnit unit) {
        // Skips null or inactive units and any unit whose position falls outside the world, which
        // is given in pixels and so is shifted into fixed point for the test.
        if (unit == null || 
            unit.hasAmmo() == false || 
            unit.posX < 0 || 
            unit.posY < 0 || 
            unit.posX > (worldWidth << 8) || 
            unit.posY > (worldHeight << 8))
        {
        	return;
        }
        
        // Screen position is the unit position plus the camera offset, turned to pixels, with the
        // vertical HUD offset added.
        int x = (unit.posX + camera.posX) >> 8;
        int y = ((unit.posY + camera.posY) >> 8) + viewOffsetY;
        if (unit.retreating != false) {
            int ux = unit.posX >> 8;
            int barX = x + 32;
            // Keep the side bar inside the world
            if (ux + 32 + 25 >= worldWidth) {
            	x -= ux + 32 - worldWidth;
            	barX = x - 32;
            } else if (ux - 32 - 25 < 0) {
            	x += 32 - ux - 5;
            	barX = x + 32;
            }
            int top = (unit.posY >> 8) - 25 - 12;
            if (top < 0) {
            	// Here top is negative, so y moves down by the amount the bar would have risen
            	// above row 0.
            	y += top >= 0 ? top : -top;
            }
            playAnimation(52, 12, barX, y - 23, 0);
            // Power is scaled to a 32-pixel bar, with a minimum of 1 pixel so it never disappears;
            // fillRect grows it upward from the bar's bottom.
            int power = (unit.escort.attributes[11] << 5) / unit.escort.getMaxHealth();
            if (power <= 0) {
            	power = 1;
            }
            graphics.setColor(65280);
            graphics.fillRect(barX, y - 23 + 32 - power, 3, power);
        }
        if(unit.linkedUnit != null) {
	        unit.linkedUnit.setAnimationOrStep(2+choiceIndex[unit.attributes[3]]);
	        unit.linkedUnit.paintAt(x - 9, y - 18);
        } else {
	        playAnimation(52, 3+choiceIndex[unit.attributes[3]], x - 9, y - 18, 0);
        }
        
        int life;
        if (unit.attributes[34] > 0) {
        	// While attrs[34] is positive, life is stepped from attrs[8] toward attrs[33] over 15
        	// steps; with 10, 40 and 5 it gives 10 + 30 * 5 / 15 = 20.
        	life = unit.attributes[8] + (unit.attributes[33] - unit.attributes[8]) * unit.attributes[34] / 15;
        } else {
        	life = unit.attributes[33];
        }
        // Life is scaled to a 24-pixel fill inside the 25-pixel outline, with a minimum of 1
        // pixel.
        int lifeWidth = life * 24 / unit.getMaxHealth();
        if (lifeWidth <= 0) {
        	lifeWidth = 1;
        }
        graphics.setColor(0xD8D5D4);
        graphics.drawRect(x - 9, y - 23, 25, 4);
        graphics.setColor(teamPalettes[unit.attributes[3]] == 1 ? 0x3084D8 : 0xFF0000);
        graphics.fillRect(x - 8, y - 22, lifeWidth, 3);
        // Units whose side has a hidden flag show only the life bar.
        if (hiddenFlags[unit.attributes[3]] != 0) {
        	return;
        }
        graphics.setColor(0xD8D5D4);
        graphics.drawRect(x - 9, y - 17, (unit.attributes[7] << 1) + 1, 4);
        // The lighter fill is used only for the selected unit in a network game during phase 0,
        // while an event of kind 2 or 3 for that unit is still pending and UI flag 2 is clear.
        if (humanControl != false && phase == 0 && unit == selectedUnit && actionTail != actionHead && (actionTypes[actionHead] == 3 || actionTypes[actionHead] == 2) && actionSprites[actionHead] == selectedUnit && (frameCounter & 2) == 0) {
        	graphics.setColor(0xDDFFDD);
        } else {
        	graphics.setColor(0xEF31);
        }
        graphics.fillRect(x - 8, y - 16, unit.getMoveRange() << 1, 3);
    }
	static void drawUnits()
    {
		// During the player's turn the selected unit's bars are drawn first, except in control
		// mode 1 on levels 235 to 305.
		if (isPlayerTurn && (controlMode != 1 || controlMode == 1 && (aimAngle < 235 || aimAngle > 305))) {
			drawUnitBars(selectedUnit);
		}
		
        for (int i = 0; i < unitCount; i++)
        {
        	// The selected unit is skipped in the player's turn because it was drawn above; other
        	// units are drawn if they are on another side in the player's turn, have a side bar,
        	// or have attrs[9] equal to 1.
        	if ((units[i] != selectedUnit || !isPlayerTurn)
        	&& (isPlayerTurn && selectedUnit.attributes[3] != units[i].attributes[3] || units[i].retreating || units[i].attributes[9] == 1)) {
                drawUnitBars(units[i]);
        	}
        }
    }
	
	private static void setCursor(int x, int y) {
        // Tiles are 16 by 8 pixels; like the free cursor, the cursor goes to the tile's centre in
        // 8.8 fixed point: tile (3, 2) gives (14336, 5120), which is pixel (56, 20).
        cursorActor.posX = (x << 12) + 2048;
        cursorActor.posY = (y << 11) + 1024;
        cursorTileX = x;
        cursorTileY = y;
    }
	
	private static void clearImageCache() {
	    // Frees sprite slots 11 to 130 and slot 3, and nulls them so later code can see they are
	    // empty.
	    for (int i = 11; i < 131; i += 1) {
	           if (sprites[i] != null) {
	               sprites[i].releaseData();
	               sprites[i] = null;
	           }
	       }
	       if (sprites[3] != null) {
	           sprites[3].releaseData();
	           sprites[3] = null;
	       }
	}

	private static void clearIconCache() {
		for (int i = 147; i < 154; i += 1) {
	           if (sprites[i] != null) {
	               sprites[i].releaseData();
	               sprites[i] = null;
	           }
	       }
	}
	
	private static void loadBank(int bank) {
		// bannerText may still point at the old sprites[0], so it is cleared before that slot is
		// replaced.
		bannerText = null;
		
		sprites[0] = new BitmapFont();
		// One new font object fills slot 0 and is shared as both auxTileSet and activeBank.
		auxTileSet = sprites[0];
		activeBank = sprites[0];
		
		auxTileSet.load(readBytes(0), 0, bank, 1);
		BitmapFont.charMap = readBytes(3);
	}
	
	private static void drawProgress(int count, int max) {
        graphics.setColor(-1);
        graphics.drawRect(13, 105, 102, 10);
        int w;
        // The inner bar is 101 pixels wide; 3 of 4 gives 75, and results past 101 are capped. max
        // must be nonzero.
        if ((w = 101 * count / max) > 101) {
            w = 101;
        }
        fillGradient(14, 106, w, 9, 106, 115, 16734761, 12517376);
	}
	private static void setMenuPosition(int textId)
    {
        setScreenState(1); 
        msgIndex = textId;
        dirtyFlags |= 0x80;

        // With menuY at 102, menuBottom is 38 and animSpeed is 90.
        menuY = 0x66;
        menuBottom = 140 - menuY;
        animSpeed = menuY - 12;
    }
	static void resetSelection()
	{
		// Screen state and animation speed are reset only if one of the three input bits was set;
		// msgIndex is cleared either way.
		if ((keysPressed & 0x814020) != 0) {
			keysPressed &= ~0x814020;

			setScreenState(0);
	        animSpeed = 128;
		}

        msgIndex = -1;
    }
	private static void drawGradientBar(int x, int y, int width, int height, int color1, int color2, int offsetY, int offsetX) {
        int r1 = (color1 >> 16);
        int g1 = ((color1 >> 8) & 0xFF);
        int b1 = (color1 & 0xFF);
        int r2 = (color2 >> 16);
        int g2 = ((color2 >> 8) & 0xFF);
        int b2 = (color2 & 0xFF);
        // Width is clipped to end at pixel column 128.
        if (x + width > 128) {
            width = 128 - x;
        }
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        // offsetY doubles after each band, so the step grows; starting at 1, it draws a 1-row band
        // at row 2 and a 2-row band at row 3, then row 8 ends the loop.
        for (int row = 2; row < 5; row += offsetY) {
            int i = row - 2;
            graphics.setColor(r1 + dr * i / 3, g1 + dg * i / 3, b1 + db * i / 3);
            graphics.fillRect(x, row - (offsetY - 1), width, offsetY);
            offsetY <<= 1;
        }
    }
	static boolean isBlocked(int id) {
        boolean blocked = false;
        if ((tileFlags[id] & 0x4) != 0) {
            blocked = true;
        }
        return blocked;
    }
	final static void clearBlockedFlag(int id) {
        tileFlags[id] = (byte)(tileFlags[id] & ~0x4);
    }
	/**
	 * Allows the move only when the tile is inside the map, at least one of the two flag nibbles
	 * is passable (or both equal 4), no blocking sprite is on the tile, and the tile's zone
	 * permits the unit's side.
	 */
	static boolean canPlace(GameUnit unit, int fromX, int fromY,
			int x, int y) {
		int index = 0;
		if (x < 0
				|| (isPlayerTurn != false && compact != false && y < 2)) {
			boolean placeable = false;
			return placeable;
		}
		if (x < mapWidth) {
			if (y >= 0) {
				if (y < mapHeight) {
					index = x + y * mapWidth;
					byte fromTile = getHighNibble(fromX + y * mapWidth);
					byte toTile = getHighNibble(x + fromY * mapWidth);
					if (frameMap[fromTile] >= 0
							|| frameMap[toTile] >= 0
							|| (fromTile == 4 && toTile == 4)) {
						// Walk the sprites linked to this cell
						for (short link = cellHeads[index]; link != -1; link = nextLinks[link]) {
							GameUnit other = cacheScreens[link];
							// Only kind-14 sprites other than the mover can block, unless they
							// carry flag 4096 or the mover can push them aside.
							if (other.kind == 14 && other != unit
									&& (!other.hasFlag(4) || other.isLeader() && unit.isSpecialUnit())
									&& !other.hasFlag(4096)
									&& (!unit.isLeader() || !other.isSpecialUnit() || !unit.isTargetBlocked(other))) {
								return false;
							}
						}
						// The high nibble gives the zone: 1 bars units with a negative side and 2
						// bars the others.
						int zone = ((tileFlags[index] & 255) >> 4);
						if ((unit.getSide() < 0 && zone == 1)
								|| (unit.getSide() >= 0 && zone == 2)) {
							return false;
						}
						if (frameMap[zone] > 0) {
							return true;
						}
						boolean placeable = false;
						return placeable;
					}
					boolean placeable = false;
					return placeable;
				}
				boolean placeable = false;
				return placeable;
			}
			boolean placeable = false;
			return placeable;
		}
		boolean placeable = false;
		return placeable;
	}
	/**
	 * Converts a fixed-point position to a tile index clamped to the map; for example, x = 35
	 * pixels and y = 20 pixels give column 2 and row 2, so index 2 + 2 * mapWidth.
	 */
	static int tileIndex(int x, int y) {
		x = x >> 8;
		y = y >> 8;
		x = x / 16;
		y = y / 8;
		if (x < 0) {
			x = 0;
		}
		if (x >= mapWidth) {
			x = mapWidth - 1;
		}
		if (y < 0) {
			y = 0;
		}
		if (y >= mapHeight) {
			y = mapHeight - 1;
		}
		return x + y * mapWidth;
	}
	final static int tileColumn(int x) {
		x = x >> 8;
		return x / 16;
	}
	final static int tileRow(int y) {
		y = y >> 8;
		return y / 8;
	}
	private static void initActorSlots() {
        // Actors live in 20 fixed slots; slotFlags holds each slot's update rules.
        actorSlots = new GameUnit[20];
        slotFlags = new int[20];
        // Starting at -1 makes slot 0 the first one reused once all slots are full.
        nextSlot = -1;
    }
	private static void releaseSlot(int slot) {
        // activeUnit2 is dropped along with the slot so it cannot refer to a released actor.
        if (activeUnit2 == actorSlots[slot]) {
            activeUnit2 = null;
        }
        actorSlots[slot] = null;
    }
	public final static void removeActor(GameUnit actor) {
        for (int i = 0; i < 20; i++) {
            if (actorSlots[i] == actor) {
                releaseSlot(i);
                return;
            }
        }
    }

	public final static GameUnit addActor(int id, int spriteKind, int x, int y, int flags) {
        // Takes the first empty slot; when all 20 are full, it overwrites slots in round-robin
        // order through nextSlot.
        GameUnit spr = new GameUnit(0, null, id, 0, 0, 3333);
        int slot = -1;
        for (int i = 0; i < 20; i++) {
            if (actorSlots[i] == null) {
                slot = i;
                break;
            }
        }
        // No free slot: reuse the slots in turn
        if (slot == -1) {
            nextSlot++;
            if (nextSlot >= 20) {
                nextSlot = 0;
            }
            slot = nextSlot;
        }
        spr.setAnimation(spriteKind);
        actorSlots[slot] = spr;
        slotFlags[slot] = flags;
        spr.posX = x;
        spr.posY = y;
        spr.priority = 7;
        return spr;
    }
	private static void updateActors() {
        for (int i = 0; i < 20; i++) {
            if (actorSlots[i] != null) {
                // Flag 4 releases the actor once it has expired; flag 2 ticks it every update.
                if ((slotFlags[i] & 4) != 0) {
                    if (actorSlots[i].isAnimFinished()) {
                        releaseSlot(i);
                        continue;
                    }
                }
                if ((slotFlags[i] & 2) != 0) {
                    actorSlots[i].stepFrame();
                }
            }
        }
    }
	private static void tickActors(int ft) {
        for (int i = 0; i < 20; i++) {
            // Both flag bits 1 and 16 must be set (mask 17) for the actor to flash.
            if (actorSlots[i] != null && (slotFlags[i] & 17) == 17) {
                actorSlots[i].draw();
            }
        }
    }
	private static int countUsedSlots(int count) {
        // Subtracts one for every -1 entry among the first count slots.
        for (int i = count - 1; i >= 0; i--) {
            if (slotUsed[i] == -1) {
                 count--;
            }
        }
        return count;
    }
	static void removeStackEntry(int indx) {
        if (squadSize < 1) {
        	squadSize--;
        } else {
        	  // Moves the last entry into the removed position and shrinks squadSize, so removal
        	  // is O(1) and entry order is not kept.
        	  iconTable[indx] = iconTable[squadSize-- - 1];
        }
    }
	private static void endTurn() {
        initialized = false;
        hasActed = false;
        attacking = false;
        if (!compact) {
        	// Outside compact mode, keeps the best bomb count per unit type in its progress byte
        	// before the counters are reset.
        	if (bombCount > saveData[12 + campaignIndex]) {
        		saveData[12 + campaignIndex] = (byte)bombCount;
        	}
        }
        bombCount = 0;
        turnKills = 0;
    }

	static void registerHit(int base, int isKill) {
        if (base <= 0) {
            return;             
        }
        // A kill is counted only when isKill is 1, autoPlay is off and nothing has been counted
        // yet this turn; any non-kill hit with a positive base is counted.
        if (isKill != 0 && (autoPlay || hasActed || isKill != 1)) {
            return;
        }
        hasActed = true;
        if (isPlayerTurn != false) {
        	shotsHit++;
            // The player earns an extra turn only if no opponent hit has been counted yet.
            if (enemyHits == 0) {
                extraTurn = true;
            }
        } else {
        	enemyHits++;
        }
    }
	
	private static void checkObstacle(int chance, int textId) {
        // chance is a percent and textId a text id; on success initialized becomes true until
        // endTurn clears it.
        if (startMove(chance, textId, 0, 1, 1, 20)) {
            initialized = true;
        }
    }
	private static void markVisited(int levelIdx, boolean flag) {
        if (flag == false) {
            return;
        }
        // Bit 0 of the level entry marks it as visited; hudTimer grows only the first time.
        if ((saveData[26 + (levelIdx << 1) + campaignIndex] & 0x1) == 0) {
             hudTimer++;
        }
        saveData[26 + (levelIdx << 1) + campaignIndex] = (byte)(saveData[26 + (levelIdx << 1) + campaignIndex] | 0x1);
    }
	private static void updateLevelTier(int levelIdx, int power) {
        int tier = 0;
        // Three thresholds per level give tiers 0 to 3; with 10, 20 and 30, power 25 gives tier 2.
        if (power < levelThresholds[levelIdx][0]) {
             tier = 0;
        } else if (power < levelThresholds[levelIdx][1]) {
             tier = 1;
        } else if (power < levelThresholds[levelIdx][2]) {
             tier = 2;
        } else {
             tier = 3;
        }
        // The stored tier sits above bit 1 and is only ever raised; tier 2 is saved as 9, which
        // also sets the visited bit.
        if (tier > saveData[26 + (levelIdx << 1) + campaignIndex] >> 2) {
            hudTimer++;
            saveData[26 + (levelIdx << 1) + campaignIndex] = (byte)(tier << 2 | 0x1);
        }
    }
	private static void markUnlocked(int uIndx) {
        // The low two bits mark the entry as unlocked; unlockCount grows only the first time.
        if ((rawHeader[uIndx] & 0x3) == 0) {
            unlockCount++;
        }
        rawHeader[uIndx] = (byte)(rawHeader[uIndx] | 0x3);
    }
	// Starts the banner for the given text with the given percent chance
	private static boolean startMove(int chance, int textId, int x, int y, int anchor, int position) {
        // A chance of 100 always passes; otherwise the move fails when the random value drawn by
        // nextRandom(0, 100) is above chance.
        if (chance != 100 && nextRandom(0, 100) > chance) {
            return false;
        }
        lastKeyState = textId;
        bannerTimer = 3000;
        getResource(textId);
        bannerIconIndex = 1;
        bannerText = sprites[0];
        bannerColor = 1;
        bannerY = position;
        // Picks the first resource matching textId; if none matches, hintIndex keeps its old
        // value.
        for (int i = 0; i < resourceIds.length; i++) {
            if (resourceIds[i] == textId) {
                hintIndex = i;
                break;
            }
        }
        return true;
    }
	final static int directionOf(int x, int y) {
        // Vertical pixel distance is doubled before direction() is called.
        return computeAngle(x >> 8, y >> 8 << 1);
    }
	public static int approxDistance(int x1, int y1, int x2, int y2) {
        // The differences are turned to pixels before squaring to keep the sum small; any
        // exception from the lookup gives 0.
        int dx = x1 - x2;
        dx = dx >> 8;
        int dy = y1 - y2;
        dy = dy >> 8;
        try {
            return approxSqrt(dx * dx + dy * dy);
        } catch (Throwable t) {
            return 0;
        }
    }
	public final static int scaledValue(int a, int limit) {
		return nextRandom(0, limit);
    }
	// Integer square root through a lookup table, scaled by the magnitude of n
	private static int approxSqrt(int n) {
        // Each branch shifts n right by an even amount so the table index stays within 0 to 255,
        // then shifts the table value by a matching amount; n = 5000 reads index 78 and halves the
        // result, and negative input returns 0.
        if (n >= 65536) {
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        return (sqrtTable[n >> 24] & 255) << 8;
                    } else {
                        return (sqrtTable[n >> 22] & 255) << 7;
                    }
                } else if (n >= 67108864) {
                    return (sqrtTable[n >> 20] & 255) << 6;
                } else {
                    return (sqrtTable[n >> 18] & 255) << 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    return (sqrtTable[n >> 16] & 255) << 4;
                } else {
                    return (sqrtTable[n >> 14] & 255) << 3;
                }
            } else if (n >= 262144) {
                return (sqrtTable[n >> 12] & 255) << 2;
            } else {
                return (sqrtTable[n >> 10] & 255) << 1;
            }
        } else if (n >= 256) {
            if (n >= 4096) {
                if (n >= 16384) {
                    return sqrtTable[n >> 8] & 255;
                } else {
                    return (sqrtTable[n >> 6] & 255) >> 1;
                }
            } else if (n >= 1024) {
                return (sqrtTable[n >> 4] & 255) >> 2;
            } else {
                return (sqrtTable[n >> 2] & 255) >> 3;
            }
        } else if (n >= 0) {
            return (sqrtTable[n] & 255) >> 4;
        } else {
            return 0;
        }
    }

    /*
     * Handles unit selection, action queuing, grid path search and camera scrolling for a turn-based
     * map game, with all state kept in static fields that the methods share. Choosing a unit
     * (setCurrentUnit, cycleToNextUnit) picks its terrain cost table and centres the camera on it.
     * planPath runs findPath over the map cells, walks back the parent chain to the farthest node the
     * unit can afford, and turns each change of direction into a queued move. Events live in parallel
     * arrays that form a ring of 50 slots, filled by queueEvent and shifted by compactEvents. Camera
     * requests go through setViewTarget, which clamps them to the world and records a scroll target.
     */

    /**
     * Puts every object up to objectCount back into state 0 and sets attribute 39 to -1 on kind-14
     * objects.
     */
    public static final void resetUnitStates() {
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i].kind == 14) {
                objects[i].attributes[39] = -1;
            }
            objects[i].accumulatedDamage = 0;
        }
    }

    /**
     * Steps currentDir by one of eight directions toward targetDir, going the shorter way round;
     * returns -1 when budget is below minBudget. Example: current 7, target 1 gives a difference
     * of -6, so dir is -1 and speed is -1, the step is +1, and 8 wraps to 0.
     */
    private static int turnToward(int budget, int targetDir, int currentDir, int minBudget, int extra) {
        int curDir8 = currentDir % 8;
        if (targetDir == curDir8) {
            return targetDir;
        }
        if (budget < minBudget) {
            return -1;
        }
        byte dir = (byte)(targetDir - curDir8 > 0 ? 1 : -1);
        // speed becomes -1 when the two directions are more than four steps apart, which reverses
        // the step so it crosses the 7/0 boundary.
        byte speed = (byte)((targetDir - curDir8 >= 0 ? targetDir - curDir8 : -(targetDir - curDir8)) > 4 ? -1 : 1);
        curDir8 += dir * speed;
        if (curDir8 < 0) {
            curDir8 += 8;
        }
        return curDir8 % 8;
    }

    private static boolean isPlayerUnit(GameUnit s) {
        return s.kind == 14 && s.hasAmmo() && s.attributes[3] == activeSlot;
    }

    /**
     * Marks both the old and the new selection dirty so each is redrawn, then sets speedLevel to 2
     * for a mounted unit and 1 otherwise.
     */
    private static void selectUnit(GameUnit u) {
        if (selectedUnit == u) {
            return;
        }
        if (selectedUnit != null) {
            selectedUnit.stateChanged = true;
        }
        if (u != null) {
            u.stateChanged = true;
        }
        selectedUnit = u;
        speedLevel = u.isSpecialUnit() ? 2 : 1;
    }

    /**
     * selectUnit must run before frameMap is chosen, because the choice reads selectedUnit. The
     * index is also stored in pendingDamage for the active side so that cycleToNextUnit can resume
     * from it.
     */
    private static void setCurrentUnit(int n) {
        currentUnit = n;
        GameCanvas.selectUnit(units[n]);
        frameMap = selectedUnit.isSpecialUnit() ? cachedResource : footFrames;
        pendingDamage[activeSlot] = currentUnit;
        if (isPlayerTurn) {
            GameCanvas.centerOnUnit(selectedUnit);
        } else {
            endingFlag = false;
        }
    }

    /**
     * Restores the side's stored unit, then scans forward with wrap-around for the next player
     * unit. Example: with 5 units and stored index 3, it checks 4, 0, 1, 2, 3. A negative stored
     * index makes the scan start at 0. If no unit matches, the stored selection stays.
     */
    private static void cycleToNextUnit() {
        if ((currentUnit = pendingDamage[activeSlot]) < 0) {
            currentUnit = -1;
        } else {
            GameCanvas.setCurrentUnit(currentUnit);
        }
        for (int i = 1; i <= unitCount; ++i) {
            int n = (currentUnit + i) % unitCount;
            if (!GameCanvas.isPlayerUnit(units[n])) continue;
            GameCanvas.setCurrentUnit(n);
            return;
        }
    }

    /**
     * Smallest difference between two degree angles, in 0..180, assuming inputs in 0..359.
     * Example: 10 and 350 give -340, then 20.
     */
    static int angleDiff(int angle1, int angle2) {
        int n = angle1 - angle2;
        if (n < 0) {
            n = 360 + n;
        }
        if (n > 180) {
            n = 360 - n;
        }
        return n;
    }

    // Raises the speed level by one step, kept within 256..2560.
    private static int nextSpeedLevel() {
        // setViewMode resets the level to 0, so the first call then yields 256 and the tenth or
        // any later call 2560. After selectUnit sets 1 or 2, the first call yields 257 or 258.
        if ((speedLevel += 256) > 2560) {
            speedLevel = 2560;
        }
        if (speedLevel < 256) {
            speedLevel = 256;
        }
        return speedLevel;
    }

    /**
     * In control mode 1, when attribute 31 is non-negative, takes the heading of child 0 instead
     * of the unit. aimAngleFixed is that heading shifted left by 8.
     */
    private static void updateHeading() {
        if (controlMode == 1 && selectedUnit.attributes[31] >= 0) {
            aimAngle = selectedUnit.getSlotUnit(0).getFacing();
        } else {
            aimAngle = selectedUnit.getFacing();
        }
        aimAngleFixed = aimAngle << 8;
    }

    static void setViewMode(int viewMode) {
        // Mode 1 is accepted only when cursor is positive and pausing is allowed or it is not the
        // player's turn; every other mode is always accepted, and a refused request changes
        // nothing.
        if (shotsLeft > 0 && (allowPause || !isPlayerTurn) || viewMode != 1) {
            // Leaving mode 4 restores the msgIndex and animSpeed that mode 4 overrode.
            if (controlMode == 4) {
                msgIndex = -1;
                animSpeed = 128;
            }
            controlMode = viewMode;
            switch (controlMode) {
                case 1: {
                    // Bit 0x40000 of backdrop.flags is set only in modes 3 and 5; modes 0, 1, 2, 4
                    // and 9 clear it, and mode 6 leaves it as it is.
                    cursorActor.flags &= 0xFFFBFFFF;
                    pendingAction2 = 0;
                    if (selectedUnit.isSpecialUnit() && shotsLeft == 1) {
                        aimAngle = selectedUnit.attributes[42];
                        aimAngleFixed = aimAngle << 8;
                        break;
                    }
                    updateHeading();
                    break;
                }
                case 0: 
                case 2: 
                case 9: {
                    cursorActor.flags &= 0xFFFBFFFF;
                    break;
                }
                case 4: {
                    cursorActor.flags &= 0xFFFBFFFF;
                    msgIndex = 492;
                    dirtyFlags |= 0x80;
                    // menuY 118 gives menuBottom 140 - 118 = 22 and animSpeed 118 - 12 = 106.
                    menuY = 118;
                    menuBottom = 140 - GameCanvas.menuY;
                    animSpeed = GameCanvas.menuY - 12;
                    break;
                }
                case 3: 
                case 5: {
                    cursorActor.flags |= 0x40000;
                    break;
                }
                case 6: {
                    activeSequence = dialogueTable[frameIndex];
                }
            }
            speedLevel = 0;
            return;
        }
    }

    /**
     * Takes freeSlot once if one is set, otherwise appends at actionTail, and raises actionTail so
     * it covers the chosen slot, wrapping at 50 as the ring's readers do. Flag 8 is added whenever neither fog nor revealAll is on.
     * actionTicks and doors are reset for the new entry.
     */
    public static void queueEvent(int type, GameUnit unit, int x, int y, int flags, int delay) {
        int index;
        if (freeSlot >= 0) {
            index = freeSlot;
            freeSlot = -1;
        } else {
            index = actionTail;
        }
        if (actionTail <= index) {
            actionTail = index + 1 < 50 ? index + 1 : 0;
        }
        if (!fogEnabled && !revealAll) {
            flags |= 8;
        }
        actionTypes[index] = type;
        actionSprites[index] = unit;
        actionX[index] = x;
        actionY[index] = y;
        actionFlags[index] = flags;
        actionTicks[index] = 0;
        actionParams[index] = delay;
        actionEffects[index] = null;
    }

    /**
     * Always queues a type-6 event carrying only the unit and the target.
     */
    private static void queueDefaultEvent(int type, GameUnit unit, int target, int damage) {
        GameCanvas.queueEvent(6, unit, target, 0, 0, 0);
    }

    /**
     * Queues an event with no actor and with flags and delay forced to 0.
     */
    private static void queueEventNoUnit(int type, GameUnit unit, int target, int damage, int flags) {
        GameCanvas.queueEvent(type, null, target, damage, 0, 0);
    }

    /**
     * Converts cell coordinates to the 8.8 fixed-point pixel centre of a 16x8 cell: ((cx << 8) +
     * 128) << 4 equals (cx * 16 + 8) << 8. Example: cell (2, 3) becomes X 40 << 8 = 10240 and Y 28
     * << 8 = 7168.
     */
    public static void queueMoveEvent(int type, GameUnit unit, int cellX, int cellY, int flags, int delay) {
        GameCanvas.queueEvent(3, unit, (cellX << 8) + 128 << 4, (cellY << 8) + 128 << 3, 0, delay);
    }

    public static void queueAttackEvent(int type, GameUnit unit, int dstPosX, int dstPosY, int flags, int delay) {
        // Before the main event it queues type-1 events for children 0 and 1, using a cost
        // computed with 8 and the flags plus childFlags plus 1, and then one for the unit itself
        // unless type is 4. These all come ahead of the main event in the queue.
        int childFlags = isPlayerTurn ? 0 : 2;
        // Start from the target of the last queued event, or from the unit itself.
        int srcPosX = actionTail == actionHead || spotted ? unit.posX : actionX[(actionTail - 1 < 0 ? 49 : actionTail - 1)];
        int srcPosY = actionTail == actionHead || spotted ? unit.posY : actionY[(actionTail - 1 < 0 ? 49 : actionTail - 1)];
        // spotted only forces one start from the unit's own position and is then cleared.
        spotted = false;
        int unitDir = GameUnit.calcAngleIndex(srcPosX, srcPosY, dstPosX, dstPosY, unit.attributes[37]);
        int childDir = GameUnit.calcAngleIndex(srcPosX, srcPosY, dstPosX, dstPosY, 8);
        if (type == 4) {
            flags = 4;
        }
        for (int i = 0; i <= 2; ++i) {
            GameUnit child = i == 2 ? unit : unit.getSlotUnit(i);
            if (child == null) continue;
            if (i == 2) {
                if (type == 4) continue;
                GameCanvas.queueEvent(1, unit, unitDir, 0, flags, unit.attributes[10]);
                continue;
            }
            GameCanvas.queueEvent(1, child, childDir, 0, flags | childFlags | 1, unit.attributes[11]);
        }
        // Types 2 and 3 set flag 1 on the main event only, after the helper events have been
        // queued.
        if (type == 3 || type == 2) {
            flags |= 1;
        }
        GameCanvas.queueEvent(type, unit, dstPosX, dstPosY, flags, delay);
    }

    /**
     * Always queues a type-2 event through queueAttackEvent, after the same cell-centre conversion
     * as queueMoveEvent.
     */
    private static void queueEventAt(int type, GameUnit unit, int dstCellX, int dstCellY, int flags, int delay) {
        GameCanvas.queueAttackEvent(2, unit, (dstCellX << 8) + 128 << 4, (dstCellY << 8) + 128 << 3, 0, delay);
    }

    /**
     * Removes the entry at offset by shifting each older entry one slot forward, wrapping from 0
     * to 49, until actionHead is reached, then advances actionHead. Example: tail 3, offset 5 copies
     * slot 4 into 5 and slot 3 into 4, leaves blockingAction at 3 and moves the tail to 4.
     */
    private static void compactEvents(int offset) {
        for (int i = offset; i != actionHead; i = offset) {
            offset = i - 1 < 0 ? 49 : i - 1;
            actionTypes[i] = actionTypes[offset];
            actionSprites[i] = actionSprites[offset];
            actionEffects[i] = actionEffects[offset];
            actionX[i] = actionX[offset];
            actionY[i] = actionY[offset];
            actionTicks[i] = actionTicks[offset];
            actionFlags[i] = actionFlags[offset];
            actionParams[i] = actionParams[offset];
        }
        blockingAction = offset;
        if (++actionHead >= 50) {
            actionHead = 0;
        }
    }

    static void planPath(GameUnit unit, int tileX, int tileY, boolean cachePath, int maxCost, boolean limitMode2) {
        // Positions are 8.8 fixed-point pixels; dividing by 16 and 8 gives the cell.
        int startX = unit.posX >> 8;
        int startY = unit.posY >> 8;
        int srcCellX = (startX /= 16);
        int srcCellY = (startY /= 8);
        // No search takes place once attribute 7 minus heroKills is zero or less, and actionResult
        // is then 0.
        if (unit.attributes[7] - GameCanvas.heroKills <= 0) {
            actionResult = 0;
            return;
        }
        // This mode runs only 3 expansions per call and returns while the search is unfinished
        // (result 2), keeping openCount so that the next call continues the search. The other mode
        // resets openCount and searches without a limit.
        if (limitMode2) {
            actionResult = GameCanvas.findPath(srcCellX, srcCellY, tileX, tileY, 10000, 3);
            if (actionResult == 2) {
                return;
            }
        } else {
            openCount = 0;
            actionResult = GameCanvas.findPath(srcCellX, srcCellY, tileX, tileY, 10000, Integer.MAX_VALUE);
        }
        // Closes the last open node, adding its tile cost, before the backtrack.
        if (openCount > 1) {
            GameCanvas.extractBestNode(openCount - 1);
        }
        int pathLen = 0;
        int queueFinal = 0;
        byte prevCellX = -1;
        byte prevCellY = -1;
        int prevDeltaX = 0;
        int prevDeltaY = 0;
        // Walk back along the found path until the unit can afford the cost.
        short curIdx = (short) pathTarget;
        // Clears actionResult to 0 whenever trimming starts from any node other than the most
        // recently closed one, at index nodeCapacity - closedCount.
        while (curIdx > 0 && nodeCost[curIdx] > unit.getMoveRange()) {
            if (curIdx != nodeCapacity - closedCount) {
                actionResult = 0;
            }
            curIdx = nodeParent[curIdx];
        }
        // Only reached when tryAddNode rejected the last candidate and left pathTarget at -1.
        if (curIdx < 0) {
            openCount = 0;
            return;
        }
        // The cost of the reached node is charged to heroKills, except in phase 110, for units
        // other than the selection, or when attribute 4 is 3.
        if (phase != 110 && selectedUnit == unit && unit.attributes[4] != 3) {
            heroKills += nodeCost[curIdx];
        }
        // Node 0 is the sentinel, so the chain stops before it but includes the start cell at node
        // 1. Storing from 199 downwards leaves the path start-first in frameIndices[200 - pathLen
        // .. 199].
        while (curIdx > 0) {
            frameIndices[199 - pathLen++] = curIdx;
            curIdx = nodeParent[curIdx];
        }
        if (pathLen > 0) {
            short pathFirst = frameIndices[200 - pathLen];
            short pathLast = frameIndices[200 - (pathLen - 1)];
            prevCellX = fontBytes[pathFirst];
            prevCellY = levelBytes[pathFirst];
            prevDeltaX = fontBytes[pathFirst] - fontBytes[pathLast];
            prevDeltaY = levelBytes[pathFirst] - levelBytes[pathLast];
        }
        pathLen--;
        short bestIdx = frameIndices[200 - pathLen];
        // Queue a move at every point where the path changes direction.
        while (pathLen > 0) {
            short best = frameIndices[200 - pathLen--];
            queueFinal = 1;
            bestIdx = best;
            // Example: path (5,5) start, (6,5), (7,5), (7,6). The delta stays (-1,0) until (7,6),
            // so a move to the turn point (7,5) is queued; the final block then queues (7,6).
            if (prevCellX - fontBytes[best] != prevDeltaX || prevCellY - levelBytes[best] != prevDeltaY) {
                prevDeltaX = prevCellX - fontBytes[best];
                prevDeltaY = prevCellY - levelBytes[best];
                if (prevCellX != srcCellX || prevCellY != srcCellY) {
                    GameCanvas.queueEventAt(2, unit, prevCellX, prevCellY, 0, unit.attributes[12]);
                    // queueFinal becomes 0 when the queued turn point is already the destination, so
                    // the final move is not queued twice.
                    queueFinal = prevCellX == tileX && prevCellY == tileY ? 0 : 1;
                }
            }
            prevCellX = fontBytes[best];
            prevCellY = levelBytes[best];
        }
        if (queueFinal != 0 && (fontBytes[bestIdx] != srcCellX || levelBytes[bestIdx] != srcCellY)) {
            GameCanvas.queueEventAt(2, unit, fontBytes[bestIdx], levelBytes[bestIdx], 0, unit.attributes[12]);
        }
        // Resets the open list so the next findPath starts a fresh search.
        openCount = 0;
    }

    /**
     * Records the node and marks its cell with bit 8 when the cell is on the map; off-map
     * coordinates are stored but mark nothing.
     */
    private static void setNode(int idx, int cellX, int cellY, int parent, int cost) {
        fontBytes[idx] = (byte)cellX;
        levelBytes[idx] = (byte)cellY;
        nodeParent[idx] = (short)parent;
        nodeCost[idx] = (short)cost;
        if (0 <= cellX && cellX < mapWidth && 0 <= cellY && cellY < mapHeight) {
            int offset = cellX + cellY * mapWidth;
            tileFlags[offset] = (byte)(tileFlags[offset] | 8);
        } else {
            return;
        }
    }

    /**
     * Rejects cells already reached, cells with bit 4, tile type 8, tiles with a negative cost,
     * and cells holding a kind-14 object other than the selection that lacks flag 4100. The
     * coordinates must already be on the map.
     */
    private static boolean tryAddNode(int cellX, int cellY, int parent, int cost) {
        int i = cellX + cellY * mapWidth;
        pathTarget = -1;
        if ((tileFlags[i] & 8) != 0) {
            return false;
        }
        int tile = (tileFlags[i] & 0xFF) >> 4;
        if ((tileFlags[i] & 4) != 0 || tile == 8 || frameMap[tile] < 0) {
            return false;
        }
        // Walks the object list of the cell until the -1 terminator.
        int m = cellHeads[i];
        while (m != -1) {
            if (cacheScreens[m].kind == 14 && cacheScreens[m] != selectedUnit && !cacheScreens[m].hasFlag(4100)) {
                return false;
            }
            m = nextLinks[m];
        }
        pathTarget = openCount;
        GameCanvas.setNode(openCount, cellX, cellY, parent, cost);
        ++openCount;
        return true;
    }

    /**
     * Goes through setNode, so the cell of the copied node is marked again.
     */
    private static void copyNode(int dstIdx, int srcIdx) {
        GameCanvas.setNode(dstIdx, fontBytes[srcIdx], levelBytes[srcIdx], nodeParent[srcIdx], nodeCost[srcIdx]);
    }

    /**
     * Moves a node to the top of the closed area, adding the cost of its own tile, and fills the
     * hole with the last open node, so the open order is not kept. Example: capacity 200 and
     * closedCount 0 store it at 199. Neighbours then use this closed index as their parent.
     */
    private static int extractBestNode(int bestIdx) {
        int nodeIdx = nodeCapacity - closedCount++ - 1;
        nodeCost[bestIdx] = (short)(nodeCost[bestIdx] + frameMap[(tileFlags[fontBytes[bestIdx] + levelBytes[bestIdx] * mapWidth] & 0xFF) >> 4]);
        GameCanvas.copyNode(nodeIdx, bestIdx);
        GameCanvas.copyNode(bestIdx, --openCount);
        return nodeIdx;
    }

    // Grid path search; returns 1 when the goal is reached, 0 when no nodes are left, 2 when the step limit ran out.
    private static int findPath(int srcCellX, int srcCellY, int dstCellX, int dstCellY, int maxCost, int opLimit) {
        if (openCount == 0) {
            // Clears bit 8 on the first nodeCapacity cells and reallocates the node arrays for a
            // fresh search.
            for (int k = 0; k < nodeCapacity; ++k) {
                tileFlags[k] = (byte)(tileFlags[k] & 0xFFFFFFF7);
            }
            fontBytes = new byte[nodeCapacity];
            levelBytes = new byte[nodeCapacity];
            nodeParent = new short[nodeCapacity];
            nodeCost = new short[nodeCapacity];
            frameIndices = new short[Math.max(nodeCapacity, 202)];
            closedCount = 0;
        }
        int srcCell = srcCellX + srcCellY * mapWidth;
        // The sentinel node sits one cell from the source, on the side away from the destination,
        // so the source's first moves count as going straight toward the destination in the
        // tie-break below.
        int dirX = srcCellX - dstCellX;
        int dirY = srcCellY - dstCellY;
        if (dirX > 1) {
            dirX = 1;
        }
        if (dirX < -1) {
            dirX = -1;
        }
        if (dirY > 1) {
            dirY = 1;
        }
        if (dirY < -1) {
            dirY = -1;
        }
        if (openCount == 0) {
            GameCanvas.setNode(openCount++, srcCellX + dirX, srcCellY + dirY, -1, 0);
            // The walker's own cell is unblocked only while it is added as the first node.
            boolean blocked = GameCanvas.isBlocked(srcCell);
            if (blocked) {
                GameCanvas.clearBlockedFlag(srcCell);
            }
            GameCanvas.tryAddNode(srcCellX, srcCellY, 0, 0);
            if (blocked) {
                tileFlags[srcCell] = (byte)(tileFlags[srcCell] | 4);
            }
        }
        // Each pass expands one node; opLimit counts passes, and the search stops when only the
        // sentinel remains open.
        while (openCount > 1 && opLimit-- > 0) {
            int bestIdx = 1;
            int i = 2;
            while (i < openCount) {
                // Among nodes of equal cost, a node that continues its parent's direction wins,
                // which favours straight runs; otherwise the lowest cost wins. Index 0 is never
                // picked.
                if (nodeCost[i] == nodeCost[bestIdx]) {
                    int p = nodeParent[i];
                    if (fontBytes[i] - fontBytes[p] == fontBytes[p] - fontBytes[nodeParent[p]] && levelBytes[i] - levelBytes[p] == levelBytes[p] - levelBytes[nodeParent[p]]) {
                        bestIdx = i++;
                        continue;
                    }
                }
                if (nodeCost[i] < nodeCost[bestIdx]) {
                    bestIdx = i;
                }
                ++i;
            }
            bestIdx = GameCanvas.extractBestNode(bestIdx);
            int accCost = nodeCost[bestIdx];
            // The goal is met when the cell matches, the cost is within 10000, and
            // pathValidator.reachable accepts the cell centre, given in 8.8 fixed-point pixels.
            if (fontBytes[bestIdx] == dstCellX && levelBytes[bestIdx] == dstCellY && accCost <= 10000 && pathValidator.canReachFrom((fontBytes[bestIdx] << 4) + 8 << 8, (levelBytes[bestIdx] << 3) + 4 << 8, pathGoal)) {
                return 1;
            }
            for (int y = -1; y <= 1; ++y) {
                for (int x = -1; x <= 1; ++x) {
                    int nx = fontBytes[bestIdx] + x;
                    int ny = levelBytes[bestIdx] + y;
                    // Skips the centre cell and cells off the map, and stops expanding once the
                    // cost exceeds 10000.
                    if (!(accCost <= 10000 && nx >= 0 && ny >= 0) || x == 0 && y == 0 || nx >= mapWidth || ny >= mapHeight) continue;
                    // Succeeds as soon as an added neighbour is the destination or passes
                    // reachable, and pathTarget then points at that neighbour.
                    if (GameCanvas.tryAddNode(nx, ny, bestIdx, accCost) && (nx == dstCellX && ny == dstCellY || pathValidator.canReachFrom((nx << 4) + 8 << 8, (ny << 3) + 4 << 8, pathGoal))) {
                        return 1;
                    }
                    // When the destination itself was rejected, for example because it is
                    // occupied, the path may end at the current node instead.
                    if (nx != dstCellX || ny != dstCellY || !pathValidator.canReachFrom((fontBytes[bestIdx] << 4) + 8 << 8, (levelBytes[bestIdx] << 3) + 4 << 8, pathGoal)) continue;
                    pathTarget = bestIdx;
                    return 1;
                }
            }
        }
        // 0 means only the sentinel was left; 2 means nodes remain after the limit ran out, so a
        // later call can continue without resetting openCount.
        if (openCount <= 1) {
            return 0;
        }
        return 2;
    }

    /**
     * Whole units of the absolute distance divided by pauseTimer. Example: 3072 gives 12, and with
     * pauseTimer 6 the result is 2.
     */
    private static int scaleDistance(int n) {
        return ((n >= 0 ? n : -n) >> 8) / pauseTimer;
    }

    /**
     * Cursor cells follow the 16x8 cell size.
     */
    private static void setCameraPos(int x, int y) {
        cursorActor.posX = x;
        cursorActor.posY = y;
        GameCanvas.cursorTileX = (cursorActor.posX >> 8) / 16;
        GameCanvas.cursorTileY = (cursorActor.posY >> 8) / 8;
    }

    private static boolean isInView(int targetDepth) {
        return GameCanvas.isOnScreen(cameraTargetX, cameraTargetY, 19200);
    }

    /**
     * Tests whether a point lies in a 32768-wide square starting at minus the camera position,
     * inset by margin on every side.
     */
    static final boolean isOnScreen(int x, int y, int margin) {
        if (x >= -camera.posX + margin && x <= -camera.posX + 32768 - margin && y >= -camera.posY + margin && y <= -camera.posY + 32768 - margin) {
            return true;
        }
        return false;
    }

    private static void setViewTarget(int x, int y, boolean snap, boolean battle) {
        // While a battle view is active in phase 110, only battle requests can move the view; any
        // request is ignored while lastInputKey is non-negative.
        if (phase == 110 && inBattle && !battle) {
            return;
        }
        if (lastInputKey >= 0) {
            return;
        }
        inBattle = battle;
        // The raw request is remembered before clamping, so repeating it does nothing even when it
        // was clamped.
        if (GameCanvas.lastViewX == x && GameCanvas.lastViewY == y) {
            return;
        }
        lastViewX = x;
        lastViewY = y;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // Past the world edge the target moves back from that edge. Example: worldWidth 100 gives
        // a limit of 25600, and X 30000 becomes 92 << 8 = 23552.
        if (x > worldWidth << 8) {
            x = worldWidth - 8 << 8;
        }
        if (y > worldHeight << 8) {
            y = worldHeight - 4 << 8;
        }
        if (cameraTargetX == x && cameraTargetY == y) {
            return;
        }
        // With snap the camera jumps at once; either way the scroll target is recorded, and
        // pauseTimer 6 is the divisor scaleDistance uses.
        if (snap) {
            GameCanvas.setCameraPos(x, y);
        }
        cameraTargetX = x;
        cameraTargetY = y;
        fireHeld = true;
        cameraCentered = false;
        pauseTimer = 6;
    }

    /**
     * Always forwards without snapping and outside battle.
     */
    static final void setViewTargetSnap(int x, int y, boolean snapFlag) {
        GameCanvas.setViewTarget(x, y, false, false);
    }

    /**
     * Snaps the view to the unit; null is ignored.
     */
    static final void centerOnUnit(GameUnit focus) {
        if (focus == null) {
            return;
        }
        GameCanvas.setViewTarget(focus.posX, focus.posY, true, false);
    }

    /**
     * True only in game state 4 and phase 0 while autoMode is off.
     */
    private static boolean isAutoModeActive() {
        if (gameState != 4) {
            return false;
        }
        if (phase != 1 && phase != 111 && phase != 11 && !autoMode) {
            if (phase == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static void scrollToUnit(GameUnit u) {
        // Looks ahead by attribute 13 of u, capped at 0 in compact mode, 55 otherwise, or
        // pendingAction2 in control mode 1; the look-ahead point is taken from selectedUnit.
        int depth = u.attributes[13];
        int limitY = compact ? 0 : 55;
        limitY = controlMode == 1 ? pendingAction2 : limitY;
        if (controlMode != 1) {
            GameCanvas.updateHeading();
        }
        if (depth > limitY) {
            depth = limitY;
        }
        GameCanvas.setViewTarget(selectedUnit.projectX(depth), selectedUnit.projectY(depth), false, false);
        // Outside mode 1 the heading is set again after the view target, from child 0 or else the
        // unit itself.
        if (controlMode != 1) {
            GameUnit lead = selectedUnit.getSlotUnit(0);
            if (lead == null) {
                lead = selectedUnit;
            }
            aimAngle = lead.getFacing();
            aimAngleFixed = aimAngle << 8;
        }
    }

    /**
     * Counts only in a network game outside phase 110.
     */
    private static void advanceTimer() {
        if (!(humanControl && phase != 110)) {
            return;
        }
        // bestTime gains every frame until elapsedFrames passes 45000; elapsedFrames advances only
        // while dirty. On the crossing frame the overshoot is taken back: from 44990 with a delta
        // of 30, bestTime gains 30 and then loses 20.
        if (elapsedFrames < 45000L) {
            bestTime += (long)frameDelta;
            if (dirty && (elapsedFrames += (long)frameDelta) > 45000L) {
                bestTime -= elapsedFrames - 45000L;
            }
        } else if (dirty) {
            elapsedFrames += (long)frameDelta;
        }
    }

    /**
     * Stable insertion sort by ascending getSortKey. It also moves an inactive kind-14 unit ahead
     * of active kind-14 units, unless it is mounted and has flag 4160.
     */
    private static void sortUnitsByCost(GameUnit[] list, int count) {
        for (int j = 1; j < count; ++j) {
            GameUnit unit = list[j];
            int i = j - 1;
            while (i >= 0 && (GameCanvas.getSortKey(list[i]) > GameCanvas.getSortKey(unit) || list[i].kind == 14 && unit.kind == 14 && list[i].hasAmmo() && !unit.hasAmmo() && (!unit.isSpecialUnit() || !unit.hasFlag(4160)))) {
                list[i + 1] = list[i];
                --i;
            }
            list[i + 1] = unit;
        }
    }

    // Angle of the vector (x, y), looked up in a lazily built table.
    static int computeAngle(int x, int y) {
        // The table has sinResolution + 1 entries and is built on the first call. Because
        // sinResolution is positive, only the first branch applies: entry 0 is 0 and each entry i
        // comes from findIndexForRatio(0, angle90, i).
        if (sinTable == null) {
            sinTable = new byte[sinResolution + 1];
            for (int i = 0; i < sinResolution + 1; ++i) {
                sinTable[i] = sinResolution > 0 ? (byte)(i > 0 ? GameCanvas.findIndexForRatio(0, angle90, i * sinResolution / sinResolution) : (i == 0 ? 0 : GameCanvas.findIndexForRatio(angle270, angle360, i * sinResolution / sinResolution))) : (byte)(sinResolution == 0 ? (i > 0 ? angle90 : (i == 0 ? 0 : angle270)) : (i > 0 ? GameCanvas.findIndexForRatio(angle90, angle180, i * sinResolution / sinResolution) : (i == 0 ? angle180 : GameCanvas.findIndexForRatio(angle180, angle270, i * sinResolution / sinResolution))));
            }
        }
        // On an axis the angle comes from the constants; the zero vector gives 0.
        if (x == 0) {
            if (y > 0) {
                return angle90;
            }
            if (y == 0) {
                return 0;
            }
            return angle270;
        }
        // Each of the eight octants divides the smaller component magnitude by the larger one,
        // which is never zero here, and scales by sinResolution to index 0..256, then offsets from
        // the nearest axis. Example: (10, 5) reads sinTable[128], and (-10, 5) gives angle180
        // minus that value.
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    return GameCanvas.sinTable[y * sinResolution / x];
                }
                return angle90 - sinTable[x * sinResolution / y];
            }
            if (x >= -y) {
                return angle360 - sinTable[-y * sinResolution / x];
            }
            return angle270 + sinTable[x * sinResolution / -y];
        }
        if (y >= 0) {
            if (-x >= y) {
                return angle180 - sinTable[y * sinResolution / -x];
            }
            return angle90 + sinTable[-x * sinResolution / y];
        }
        if (-x >= -y) {
            return angle180 + sinTable[-y * sinResolution / -x];
        }
        return angle270 - sinTable[-x * sinResolution / -y];
    }

    /*
     * Draws the in-game screen each frame. The tile background lives in a 144x136 image used as a
     * wrapping ring of 9 columns by 17 rows of 16x8 tiles. paintGame compares the camera scroll with
     * the buffered window held in offsetX and offsetY. It then either draws only the newly exposed
     * strips through drawTileRegion or rebuilds the whole window, and blits the ring to the screen in
     * four pieces. After the background it paints bullets, the selected unit, actors, overlays, aiming
     * dots, info box, message bar, countdown, banners, side bars and soft keys. dirtyFlags bits choose
     * which HUD parts repaint. drawTileRegion sends BitmapFont and Sprite output to mainGraphics for
     * the buffer, then restores the screen graphics.
     */

  /**
   * Stores the new phase. State 0 sets every dirtyFlags bit so every HUD part repaints, and
   * paintGame rebuilds the whole tile window because it checks for dirtyFlags == -1. State 11
   * plays sound 13 or 14 according to levelWon, the same switch case 11 of paintGame uses to
   * pick its text and colours.
   */
  static void setScreenState(int newState)
  {
    if (newState == 0)
    {
      dirtyFlags = -1;
    }
    if (newState == 11)
    {
      playSound(levelWon ? 13 : 14);
    }
    phase = newState;
  }

  /**
   * Places a sprite on screen from its world position minus its reference offset, so the reference
   * point lands on the world coordinate.
   */
  private static void positionSprite(GameUnit sprite)
  {
    sprite.paintAt(toScreenX(sprite.posX - sprite.offsetX), toScreenY(sprite.posY - sprite.offsetY));
  }

  /**
   * Draws one frame for the current phase. Phases 0, 1, 110 and 111 draw the level and HUD, 11
   * draws a result panel, and 12 draws nothing.
   */
  private static void paintGame()
  {
    BitmapFont.measuring = 0;
    switch (phase)
    {
    case 0:
    case 1:
    case 110:
    case 111:
    {
      try
      {
        // Camera coordinates carry eight fraction bits. Clearing them snaps to whole pixels so the
        // tile buffer and sprites agree: posX 0x1234 becomes 0x1200, giving scrollX -18.
        camera.posX &= ~0xff;
        camera.posY &= ~0xff;
        int scrollX = -(camera.posX >> 8);
        int scrollY = -(camera.posY >> 8);
        int targetY = scrollY;
        int targetX = scrollX;
        // The tile buffer is a 9x17 ring; scroll it by whole tiles, or redraw it all when the jump is too large
        int fullRedraw = !inLevel && dirtyFlags != -1 ? 0 : 1;
        if (fullRedraw == 0)
        {
          // Pixel gap between the wanted left edge and the buffered left column. A negative gap
          // means the view moved left, and ceil(-delta/16) new columns are needed: delta -20 gives
          // step 2.
          int delta = targetX - (offsetX << 4);
          if (delta < 0)
          {
            int step = (-delta + 15) / 16;
            if (step >= 9)
            {
              fullRedraw = 1;
            }
            else
            {
              // offsetX and the ring start must move before drawTileRegion, because that method
              // clips to the window starting at offsetX and places the strip using viewOffsetX.
              offsetX -= step;
              viewOffsetX -= step;
              if (viewOffsetX < 0)
                viewOffsetX += 9;
              drawTileRegion(offsetX, offsetY, step, 17);
            }
          }
          else if (delta > 16)
          {
            // The buffer is one 16-pixel tile wider than the 128-pixel view, so a gap of 0 to 16
            // needs no new column. delta 33 gives step 2, and the two columns entering on the
            // right are drawn.
            int step = (delta - 1) / 16;
            if (step >= 9)
            {
              fullRedraw = 1;
            }
            else
            {
              offsetX += step;
              viewOffsetX += step;
              if (viewOffsetX >= 9)
                viewOffsetX -= 9;
              drawTileRegion(offsetX + 9 - step, offsetY, step, 17);
            }
          }
        }
        if (fullRedraw == 0)
        {
          // Same stepping for rows: 8 pixels per row, 17 rows in the ring, with 8 pixels of slack
          // before a new row is needed.
          int delta = targetY - (offsetY << 3);
          if (delta < 0)
          {
            int step = (-delta + 7) / 8;
            if (step >= 17)
            {
              fullRedraw = 1;
            }
            else
            {
              offsetY -= step;
              viewHeight -= step;
              if (viewHeight < 0)
                viewHeight += 17;
              drawTileRegion(offsetX, offsetY, 9, step);
            }
          }
          else if (delta > 8)
          {
            int step = (delta - 1) / 8;
            if (step >= 17)
            {
              fullRedraw = 1;
            }
            else
            {
              offsetY += step;
              viewHeight += step;
              if (viewHeight >= 17)
                viewHeight -= 17;
              drawTileRegion(offsetX, offsetY + 17 - step, 9, step);
            }
          }
        }
        // A full rebuild happens when forced, or when a jump reaches 9 columns or 17 rows.
        // markNeighbours runs for every unit first.
        if (fullRedraw != 0)
        {
          for (int t = 0; t < unitCount; t++)
          {
            markNeighbours(units[t]);
          }
          offsetX = targetX / 16;
          offsetY = targetY / 8;
          viewOffsetX = 0;
          viewHeight = 0;
          // Past the map edge, the window is clamped to the last full 9x17 area and the surplus
          // becomes the ring start. With mapWidth 20 and targetX/16 = 14, offsetX becomes 11 and
          // viewOffsetX becomes 3.
          if (offsetX > mapWidth - 9)
          {
            viewOffsetX = offsetX - (mapWidth - 9);
            offsetX = mapWidth - 9;
          }
          if (offsetY > mapHeight - 17)
          {
            viewHeight = offsetY - (mapHeight - 17);
            offsetY = mapHeight - 17;
          }
          drawTileRegion(offsetX, offsetY, 9, 17);
        }
        inLevel = false;
        // shiftX and shiftY are the ring position of the view's top-left pixel. The four copies
        // put the buffer's wrap seam at wrapX and wrapY. With shiftX 40, the buffer columns from
        // 40 onward fill screen x 0 to 103, and columns 0 to 23 fill x 104 to 127.
        int shiftX = scrollX + (viewOffsetX - offsetX << 4);
        int shiftY = scrollY + (viewHeight - offsetY << 3);
        int wrapX = 144 - shiftX;
        int wrapY = 136 - shiftY;
        graphics.setClip(0, 12, 128, animSpeed);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image is drawn 12 pixels down, matching
        // the clip top.
        graphics.drawImage(screenBuffer, 0 - shiftX, 12 - shiftY, 20);
        graphics.drawImage(screenBuffer, 0 + wrapX, 12 - shiftY, 20);
        graphics.drawImage(screenBuffer, 0 + wrapX, 12 + wrapY, 20);
        graphics.drawImage(screenBuffer, 0 - shiftX, 12 + wrapY, 20);
      }
      catch (Exception e)
      {
        // The background failure is recorded and painting goes on, so sprites and HUD still draw.
        recordError(e, "PaintLevel(BB)");
      }
      // The selected unit is skipped here because the block below updates it, or sets its frames
      // by hand.
      for (int i = 0; i < bulletCount; i++)
      {
        if (bullets[i] != selectedUnit)
          bullets[i].act();
      }

      if ((selectedUnit != null) && (!selectedUnit.retreating))
      {
        // With flag 8192 set, the unit's frame comes from its angle and the first child's frame
        // from teamPalettes indexed by params[3]. Both are then positioned directly instead of
        // through update(). markNeighbours runs only while cooldown is below cellCount.
        if (!selectedUnit.hasFlag(8192))
        {
          selectedUnit.act();
        }
        else
        {
          if (selectedUnit.lastUpdateTick < cellCount)
          {
            markNeighbours(selectedUnit);
          }
          int angleFrame = selectedUnit.getTeamColor();
          sprites[selectedUnit.typeId].setCurrentSet(angleFrame);
          int childFrame = teamPalettes[selectedUnit.attributes[3]];
          sprites[selectedUnit.getSlotUnit(0).typeId].setCurrentSet(childFrame);
          positionSprite(selectedUnit.slotUnits[0]);
          positionSprite(selectedUnit);
          positionSprite(selectedUnit.getSlotUnit(0));
          selectedUnit.slotUnits[0].update();
        }
      }

      for (int i = 0; i < 20; i++)
      {
        if (actorSlots[i] != null)
          actorSlots[i].draw();
      }

      // Entries 5 to 9 of blocks are overlays for entries 0 to 4, drawn 35 units above the
      // matching object. A pair is skipped when the object is missing, or has type 14 or 16 and is
      // not active.
      if (phase != 1)
      {
        GameUnit overlay;
        for (int i = 0; i < 5; i++)
        {
          if ((blocks[i] == null) || (((blocks[i].kind == 14) || (blocks[i].kind == 16)) && (!blocks[i].hasAmmo())))
            continue;
          overlay = blocks[(i + 5)];
          overlay.posX = blocks[i].posX;
          overlay.posY = (blocks[i].posY - 35);
          overlay.draw();
          overlay.setAnimationOrStep(overlay.animId);
        }
      }

      // Draw order sets what covers what. While paused the cursor is drawn after the units and
      // sits on top. Otherwise it is drawn first, and units drawn later cover it.
      if (turnOver)
      {
        drawUnits();
        if (cursorSlot >= 0)
        {
          cursorSprite.setAnimationOrStep(cursorSlot);
          cursorSprite.draw();
        }
      }
      else
      {
        if (cursorSlot >= 0)
        {
          cursorSprite.setAnimationOrStep(cursorSlot);
          cursorSprite.draw();
        }
        // Aiming dots and the info box appear only when controlMode is not 2, backdrop flag
        // 0x40000 is clear and actionTail has reached actionHead. In all other cases only the
        // units are drawn.
        if ((controlMode != 2) && ((cursorActor.flags & 0x40000) == 0) && (actionTail == actionHead))
        {
          if ((controlMode == 1) && (selectedUnit != null))
          {
            drawUnits();
            if (isPlayerTurn)
            {
              // Dotted aiming line from the selected unit
              int dotCount = selectedUnit.isSpecialUnit() ? 7 : 5;
              if (autoAim && (getHighNibble(tileIndex(selectedUnit.posX, selectedUnit.posY)) != 11))
              {
                dotCount -= 2;
              }
              int dotX = selectedUnit.getPixelX() + camera.posX;
              // Positions keep eight fraction bits. viewOffsetY, also the clip top for the label
              // pass, is added in the same scale.
              int dotY = selectedUnit.getPixelY() + camera.posY + (viewOffsetY << 8);
              // Each step is 9 units along the direction from aimAngle. The vertical part is
              // halved to match tiles that are half as tall as they are wide.
              int stepX = cosine(degreesToIndex(aimAngle)) * 9;
              int stepY = sine(degreesToIndex(aimAngle)) * 9 / 2;
              for (int dot = 0; dot < dotCount; dot++)
              {
                GameUnit.screenGraphics.setColor(0);
                GameUnit.screenGraphics.drawRect((dotX >> 8) - 1, (dotY >> 8) - 1, 3, 3);
                // One dot per cycle gets the bright fill, and it moves one dot each frame. With
                // frameCounter 12 and 5 dots, dot 2 is lit, because (12 - 2) % 5 == 0.
                if ((frameCounter - dot) % dotCount == 0)
                {
                  GameUnit.screenGraphics.setColor(16777215);
                  GameUnit.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 2, 2);
                  GameUnit.screenGraphics.setColor(16766432);
                  GameUnit.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 1, 1);
                }
                else
                {
                  GameUnit.screenGraphics.setColor(16657508);
                  GameUnit.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 2, 2);
                  GameUnit.screenGraphics.setColor(16766432);
                  GameUnit.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 1, 1);
                }
                dotX += stepX;
                dotY += stepY;
              }
            }
          }
          else
          {
            if (controlMode == 0)
            {
              drawUnits();
            }
            if ((controlMode == 0) || (controlMode == 4))
            {
              GameUnit target = GameUnit.attackTarget >= 0 ? objects[GameUnit.attackTarget] : null;
              cursorActor.placeOnGrid();
              if ((showUnitInfo) && (target != null) && ((target.kind == 14) || ((target.kind == 16) && (target.attributes[1] == 7))))
              {
                // Info box next to the cursor, kept on screen
                int boxX = toScreenX(cursorActor.posX - cursorActor.offsetX);
                // The box is 51x23, drawn just below the backdrop cursor and one pixel past the
                // height of hud font 52.
                int boxY = toScreenY(cursorActor.posY - cursorActor.offsetY) + GameUnit.sprites[52].measureHeight(0) + 1;
                // When the box would reach the right edge it is pinned at x 75.
                if (boxX + 51 >= 128)
                {
                  boxX = 75;
                }
                // When the box would pass the play-area bottom (viewOffsetY + animSpeed), it moves
                // above the cursor instead.
                if (boxY + 23 + 1 >= viewOffsetY + animSpeed)
                  boxY = toScreenY(cursorActor.posY - cursorActor.offsetY) - 23 - 22 - 1;
                GameUnit infoUnit = objects[GameUnit.attackTarget];
                int y = boxY;
                int x = boxX;
                graphics.setColor(0);
                graphics.fillRect(x, y, 51, 23);
                graphics.setColor(16777215);
                graphics.drawRect(x, y, 51, 23);
                // Type 16 shows one icon and number from iconTable[params[6]], where icon[0]
                // offsets the frame and icon[1] is the value shown. Other types show params[8],
                // the label and stat 0.
                if (infoUnit.kind == 16)
                {
                  x += 2;
                  y += 2;
                  auxTileSet.setCurrentSet(0);
                  int[] icon = iconTable[infoUnit.attributes[6]];
                  drawLabel(0 + icon[0], x + 5, y + 13, "" + icon[1]);
                }
                else
                {
                  x += 2;
                  y += 2;
                  auxTileSet.setCurrentSet(0);
                  drawLabel(0, x + 3, y + 5, "" + infoUnit.attributes[8]);
                  drawLabel(2, x + 3, y + 17, "" + infoUnit.getPower(null));
                  drawLabel(1, x + 28, y + 5, "" + infoUnit.getSpareAmount(0));
                }
              }
            }
          }
        }
        else
        {
          drawUnits();
        }
      }

      // The message bar repaints only when bit 0x80 is set. Clearing the bit keeps it from
      // redrawing every frame until something sets it again.
      if ((msgIndex >= 0) && ((dirtyFlags & 0x80) != 0))
      {
        dirtyFlags &= ~0x80;
        graphics.setClip(0, menuY, 128, menuBottom);
        graphics.setColor(3878678);
        graphics.fillRect(0, menuY, 128, menuBottom);
        graphics.setColor(16777215);
        graphics.drawLine(0, menuY, 128, menuY);
        activeBank.setCurrentSet(0);
        activeBank.wrapAndDraw(getResource(msgIndex), 64, menuY + menuBottom / 2, 3, 126, -1);
      }

      graphics.setClip(0, 0, 128, 140);
      BitmapFont.setGraphics(graphics);

      auxTileSet.setCurrentSet(0);
      if ((phase == 0) && (msgIndex < 0))
      {
        drawOffscreenMarkers();
      }
      // Seconds left of the 45 second turn
      int secondsLeft = (int) ((45000L - elapsedFrames) / 1000L) > 0 ? (int) ((45000L - elapsedFrames) / 1000L) : 0;
      // Bit 0x40 is set only when the whole-second value changes, so the countdown number redraws
      // once per second. elapsedFrames 37500 gives 7, and any value from 45000 on gives 0.
      if (lastSecondsLeft != secondsLeft)
      {
        lastSecondsLeft = secondsLeft;
        dirtyFlags |= 0x40;
      }
      // When time runs out on the player's turn, text 1 is shown at y 70. A banner that has
      // reached y 70 is hidden by setting bannerTimer to -1.
      if ((isPlayerTurn) && (elapsedFrames >= 45000L))
      {
        auxTileSet.setCurrentSet(1);
        drawCenteredText(0, 1, 64, 70);
        if (bannerY >= 70)
        {
          bannerTimer = -1;
        }
      }
      graphics.setClip(0, viewOffsetY, clipWidth, clipHeight);
      drawHpChangePopups();
      if (floatTimer >= 0)
      {
        auxTileSet.setCurrentSet(1);
        int floatScreenX = toScreenX(floatX);
        int floatScreenY = toScreenY(floatY);
        // A floating label starts 30 pixels above its point and drifts 15 pixels per 1000 timer
        // units: at 2000 it is back on the point.
        if (isFloating)
        {
          floatScreenY += -30 + 15 * floatTimer / 1000;
        }
        auxTileSet.drawTextBytes(getResource(4), floatScreenX, floatScreenY, 3);
      }
      if (bannerTimer >= 0)
      {
        // A bannerColor of 1 means no background strip is drawn.
        if (bannerColor != 1)
        {
          graphics.setColor(bannerColor);
          graphics.fillRect(0, 20 - auxTileSet.getLineHeight(), 128, auxTileSet.getLineHeight() << 1);
        }
        // Move the banner below the countdown when they would overlap
        if (((elapsedFrames >= 45000L) || (secondsLeft < 10)) && (
                ((bannerY >= 39) && (bannerY <= 39 + auxTileSet.getLineHeight())) || ((bannerY + bannerText.getLineHeight() >= 39)
                        && (bannerY + bannerText.getLineHeight() <= 39 + auxTileSet.getLineHeight()))))
        {
          // 39 is the y of the warning text drawn in the last ten seconds, so the banner moves to
          // 10 pixels below that text's height.
          bannerY = (39 + auxTileSet.getLineHeight() + 10);
        }
        if ((bannerY < 70) || (elapsedFrames < 45000L))
        {
          bannerText.setCurrentSet(bannerIconIndex);
          drawCenteredText(0, hintIndex, 64, bannerY);
        }
      }
      graphics.setClip(0, 0, 128, 140);

      // Each bar's width comes from animateHpBar, and getBarStyle picks the row of gradientColors
      // that gives its two gradient colours.
      int leftWidth = animateHpBar(0);
      int rightWidth = animateHpBar(1);
      int leftColor = getBarStyle(leftWidth, 0);
      int rightColor = getBarStyle(rightWidth, 1);
      // Bit 0x1 redraws the HUD frame and both side portraits, with the active side in frame 0. It
      // then sets the bar, timer and side-indicator bits so they repaint over the new frame this
      // same pass.
      if ((dirtyFlags & 0x1) != 0)
      {
        playAnimation(49, 7, 64, 0, 0);
        sprites[(55 + choiceIndex[0])].setCurrentSet(activeSlot == 0 ? 0 : 1);
        playAnimation(55 + choiceIndex[0], 0, 0, 1, 0);
        sprites[(55 + choiceIndex[1])].setCurrentSet(activeSlot == 1 ? 0 : 1);
        playAnimation(55 + choiceIndex[1], 0, 118, 1, 0);

        dirtyFlags = (dirtyFlags & ~1 | 0x2);
        dirtyFlags |= 4;
        dirtyFlags |= 64;
        dirtyFlags |= 16;
      }
      if ((dirtyFlags & 0x2) != 0)
      {
        // Each bar area is cleared before drawing. The left bar grows rightward from x 10, and the
        // right bar is anchored at x 118 and grows leftward.
        graphics.setClip(10, 1, 46, 5);
        graphics.setColor(3944212);
        graphics.fillRect(10, 1, 46, 5);
        drawGradientBar(10, 2, leftWidth, 3, gradientColors[leftColor][0], gradientColors[leftColor][1], 1, 2);
        dirtyFlags &= ~2;
      }
      if ((dirtyFlags & 0x4) != 0)
      {
        graphics.setClip(72, 1, 46, 5);
        graphics.setColor(3944212);
        graphics.fillRect(72, 1, 46, 5);
        drawGradientBar(118 - rightWidth, 2, rightWidth, 3, gradientColors[rightColor][0], gradientColors[rightColor][1], 1, 2);
        dirtyFlags &= ~4;
      }

      graphics.setClip(0, 0, 128, 140);
      if (!isPlayerTurn)
      {
        // On the other side's turn the timer panel stays without a number, and aiController is
        // placed at its top-centre position.
        playAnimation(49, 19, 64, 0, 0);
        aiController.paintAt(64, 0);
      }
      if (isPlayerTurn)
      {
        if ((0 <= secondsLeft) && (secondsLeft < 10))
        {
          auxTileSet.setCurrentSet(1);
          drawCenteredText(0, 0, 64, 39);
        }
        if ((dirtyFlags & 0x40) != 0)
        {
          playAnimation(49, 19, 64, 0, 0);
          if ((0 <= secondsLeft) && (secondsLeft < 10))
          {
            auxTileSet.setCurrentSet(1);
          }
          else
            auxTileSet.setCurrentSet(0);
          auxTileSet.drawText("" + secondsLeft, 64, 5, 3);
          dirtyFlags &= ~0x40;
        }
      }

      if ((dirtyFlags & 0x10) != 0)
      {
        graphics.setClip(0, 0, 128, 140);
        drawPowerPips(0, 12, 7);
        dirtyFlags &= ~0x10;
      }

      // The ready prompt shows once the active side's points reach readyThreshold. It blinks every
      // two frames using bit 1 of frameCounter: frames 0 and 1 use frame 0, frames 2 and 3 use
      // frame 1.
      if ((dirtyFlags2[activeSlot] >= readyThreshold) && (isPlayerTurn) && (phase != 1))
      {
        playAnimation(49, 12, specialSlide >> 8, 30, 0);
        auxTileSet.setCurrentSet((frameCounter & 0x2) == 0 ? 0 : 1);
        auxTileSet.drawTextBytes(getResource(8), (specialSlide >> 8) + 16 - 10, 28, 33);
      }

      if ((gameState != 6) && (gameState != 32))
      {
        int leftKey = 22;
        int rightKey = 22;
        // The left key is 505 except in phase 110 or autoMode. During the player's turn before
        // introDone, the right key is 506 unless autoMode is on. Phase 1 overrides both keys.
        if ((phase != 110) && (!autoMode))
        {
          leftKey = 505;
        }
        if ((phase == 110) || ((isPlayerTurn) && (!introDone)))
        {
          int key = 22;
          if (phase == 110)
            key = 10;
          else if (!autoMode)
          {
            key = 506;
          }
          if (phase != 110)
            rightKey = key;
        }
        if (phase == 1)
        {
          leftKey = 11;
          rightKey = 22;
        }
        updateSoftKeys(leftKey, rightKey);
      }
      return;
    }
    case 11:
      // The black background is cleared only once per visit, guarded by backgroundDrawn.
      if (!backgroundDrawn)
      {
        graphics.setClip(0, 0, 128, 140);
        mainGraphics.setClip(0, 0, 128, 140);
        mainGraphics.setColor(0);
        mainGraphics.fillRect(0, 0, 128, 140);
        backgroundDrawn = true;
      }
      if ((currentCommand != 60) && (currentCommand != 48) && (currentCommand != 7) && (currentCommand != 21))
      {
        // The text id is 166 or 165 by levelWon. A per-unit entry, 129 plus campaignIndex,
        // replaces it when that unit is already completed, difficulty is not 2 and no new best was
        // set.
        int textId = levelWon ? 166 : 165;
        int topColor = levelWon ? 1533598 : 10491671;
        int bottomColor = levelWon ? 1524579 : 6493975;
        if ((levelWon) && (difficulty != 2) && (!bonusUnlocked) && (campaignCompleted[campaignIndex]))
        {
          textId = 129 + campaignIndex;
        }
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(0);
        drawGradientBox(0, 46, 128, 46, topColor, bottomColor);
        graphics.setColor(16777215);
        graphics.drawLine(0, 46, 128, 46);
        graphics.drawLine(0, 92, 128, 92);
        activeBank.setCurrentSet(0);
        activeBank.wrapAndDraw(getResource(textId), 64, 70, 3, 85, -1);
        updateSoftKeys(11, 22);
        break;
      }
      return;
    case 12:
      return;
    default:
      break;
    }
  }

  /**
   * Draws map tiles, and the sprites linked to those cells, into the tile ring for a region given
   * in map columns and rows. The region is clipped to the current 9x17 window and to the map. Does
   * nothing for empty or off-window regions.
   */
  private static void drawTileRegion(int startCol, int startRow, int cols, int rows)
  {
    if ((cols <= 0) || (rows <= 0))
    {
      return;
    }
    int left = startCol > 0 ? startCol : 0;
    int top = startRow > 0 ? startRow : 0;
    int right = left + cols;
    int bottom = top + rows;
    if (left < offsetX)
      left = offsetX;
    if (right > offsetX + 9)
      right = offsetX + 9;
    if (top < offsetY)
      top = offsetY;
    if (bottom > offsetY + 17)
      bottom = offsetY + 17;
    if ((left >= right) || (top >= bottom))
    {
      return;
    }
    if (left + cols > mapWidth)
      cols = mapWidth - left;
    if (top + rows > mapHeight)
      rows = mapHeight - top;

    // Collect each sprite linked to the covered cells once, using a fresh stamp
    levelScreenCount = 0;
    int rowBase = top * mapWidth;
    // Bumping actorCounter gives a fresh stamp. A sprite linked to several cells is then added
    // once, with no pass needed to clear old marks.
    actorCounter++;
    int cell = left + rowBase;
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        // cellHeads holds each cell's first index into cacheScreens, nextLinks chains the rest,
        // and -1 ends the chain.
        for (short entry = cellHeads[cell]; entry != -1; entry = nextLinks[entry])
        {
          if (cacheScreens[entry].auxValue != actorCounter)
          {
            cacheScreens[entry].auxValue = actorCounter;
            levelScreens[(levelScreenCount++)] = cacheScreens[entry];
          }
        }
        cell++;
      }
      cell += mapWidth - cols;
    }
    // Sorting by sortUnitsByCost sets the sprites' draw order before drawing.
    sortUnitsByCost(levelScreens, levelScreenCount);

    // When a back buffer exists, the current screen graphics is saved in screen and restored at
    // the end, so callers keep drawing to the display.
    if (screenBuffer != null)
    {
      overlayGraphics = graphics;
      BitmapFont.setGraphics(graphics = mainGraphics);
      GameUnit.setGraphics(graphics);
    }
    graphics.setClip(0, 0, 144, 136);

    // Position of the region inside the wrapping 144x136 buffer
    int bufCol = (left + viewOffsetX - offsetX) % 9;
    // The modulo maps a map position to its ring slot. Column offsetX + 2 with viewOffsetX 8 gives
    // slot 10 % 9 = 1, which is x 16.
    int bufRow = (top + viewHeight - offsetY) % 17;
    int bufX = bufCol << 4;
    int bufY = bufRow << 3;

    // Single-column and single-row strips, the usual scroll case, use short loops that wrap at 136
    // or 144 pixels.
    if (cols == 1)
    {
      int y = bufY;
      for (int row = top; row < bottom; row++)
      {
        if (y >= 136)
        {
          y -= 136;
        }
        // Only the low seven bits of a tile byte select its frame.
        sprites[3].drawFrame(tileData[left + rowBase] & 0x7F, bufX, y, 0);
        rowBase += mapWidth;
        y += 8;
      }
    }
    else if (rows == 1)
    {
      int x = bufX;
      for (int col = left; col < right; col++)
      {
        if (x >= 144)
        {
          x -= 144;
        }
        sprites[3].drawFrame(tileData[col + rowBase] & 0x7F, x, bufY, 0);
        x += 16;
      }
    }
    else
    {
      for (; left < right; left++)
      {
        if (bufX >= 144)
          bufX -= 144;
        int rowOffset = rowBase;
        int y = bufY;
        for (int row = top; row < bottom; row++)
        {
          if (y >= 136)
          {
            y -= 136;
          }
          sprites[3].drawFrame(tileData[left + rowOffset] & 0x7F, bufX, y, 0);
          rowOffset += mapWidth;
          y += 8;
        }
        bufX += 16;
      }
    }
    // endCol and endRow are exclusive ring ends. When an end is not past its start, the region
    // crosses the seam. Starting at slot 7 with 4 columns gives endCol 2, drawn as slots 7 to 8
    // and 0 to 1.
    int endCol = (right - 1 + viewOffsetX - offsetX) % 9 + 1;
    int endRow = (bottom - 1 + viewHeight - offsetY) % 17 + 1;

    // Draw the sprites in up to four pieces where the region wraps around the buffer
    if (bufCol < endCol)
    {
      if (bufRow < endRow)
      {
        drawSprites(bufCol, bufRow, endCol - bufCol, endRow - bufRow);
      }
      else
      {
        drawSprites(bufCol, bufRow, endCol - bufCol, 17 - bufRow);
        drawSprites(bufCol, 0, endCol - bufCol, endRow);
      }
    }
    else if (bufRow < endRow)
    {
      drawSprites(bufCol, bufRow, 9 - bufCol, endRow - bufRow);
      drawSprites(0, bufRow, endCol, endRow - bufRow);
    }
    else
    {
      drawSprites(bufCol, bufRow, 9 - bufCol, 17 - bufRow);
      drawSprites(bufCol, 0, 9 - bufCol, endRow);
      drawSprites(0, bufRow, endCol, 17 - bufRow);
      drawSprites(0, 0, endCol, endRow);
    }

    BitmapFont.setGraphics(graphics = overlayGraphics);
    GameUnit.setGraphics(graphics);
  }

    /*
     * Renders the level sprite list and switches the active plane group, all through shared static
     * state that must be set up before either method runs. drawSprites clips the main graphics to a
     * rectangle given in tiles (16 px wide, 8 px tall) and draws each sprite from 8-bit fixed-point
     * positions. fireSpecial picks the group's sequence from dialogueTable and starts its timer. For
     * group 4 it snaps a position to a free tile, places a matching unit there and queues events; all
     * other groups queue one event.
     */

    private static void drawSprites(int xStart, int yStart, int xspace, int yspace) {
        // Regions left of viewOffsetX use a base 9 tiles further back; for example, viewOffsetX
        // 20, offsetX 5 and xStart 25 give (20-5)<<4 = 240 px.
        int xTileBase = ((xStart < viewOffsetX) ? (viewOffsetX - offsetX - 9) : (viewOffsetX - offsetX)) << 4;
        int yTileBase = ((yStart < viewHeight) ? (viewHeight - offsetY - 17) : (viewHeight - offsetY)) << 3;
        // Clip is converted from tiles to pixels, so drawing stays inside the requested region.
        mainGraphics.setClip(xStart << 4, yStart << 3, xspace << 4, yspace << 3);
        for (int i = 0; i < levelScreenCount; i++) {
            GameUnit s = levelScreens[i];
            // Sprites entries are shared by index, so the frame is set immediately before each
            // draw.
            sprites[s.typeId].setCurrentSet(s.palette);
            // Positions carry 8 fraction bits; x 0x1800 with originX 0 lands 24 px right of the
            // base.
            s.paintAt(xTileBase + ((s.posX - s.offsetX) >> 8), yTileBase + ((s.posY - s.offsetY) >> 8));
        }
    }

    private static void fireSpecial(int planeSet, int group, int x, int y) {
        finished = true;
        GameCanvas.selectedWeapon = group;
        // A plane set of -1 means dragging; any real set resets cursor.
        isDragging = planeSet == -1;
        if (!isDragging) {
            shotsLeft = 0;
        }
        // Groups above 5 fold down by 5, so group 7 uses row 2 and is then handled as group 2.
        if (GameCanvas.selectedWeapon > 5) {
            activeSequence = dialogueTable[GameCanvas.selectedWeapon - 5];
            GameCanvas.selectedWeapon = GameCanvas.selectedWeapon - 5;
        } else {
            activeSequence = dialogueTable[GameCanvas.selectedWeapon];
        }
        frameIndex = activeSequence[0];
        lastSpawnTime = 0L;
        if ((GameCanvas.selectedWeapon != 1) && (GameCanvas.selectedWeapon != 4) && (GameCanvas.selectedWeapon != -1)) playSound(-2);
        switch (GameCanvas.selectedWeapon) {
            default:
                queueEventNoUnit(5, null, x, y, 0);
                break;
            case 4:
                // Fixed point to pixels (>>8), then pixels to tile column (/16) and row (/8).
                int tileX = (x >> 8) / 16;
                int tileY = (y >> 8) / 8;
                autoMode = false;
                // A blocked tile falls back to its right neighbour, then to the left neighbour,
                // which is not tested.
                if (isBlocked(tileY * mapWidth + tileX)) {
                    tileX++;
                    if (isBlocked(tileY * mapWidth + tileX)) {
                        tileX -= 2;
                    }
                }
                // Tile centre in fixed point; tileX 3 gives (48+8)<<8 = 14336.
                int centerX = (tileX << 4) + 8 << 8;
                int centerY = (tileY << 3) + 4 << 8;
                // first waiting unit of this plane set, or any pending one when no set is given
                int matchIndex = -1;
                for (int i = 0; i < unitCount; i++) {
                    if ((units[i].attributes[4] == 2) && (((planeSet >= 0) && (planeSet == units[i].attributes[3])) || ((planeSet < 0) && (units[i].attributes[3] >= 10)))) {
                        matchIndex = i;
                        break;
                    }
                }
                if (matchIndex >= 0) {
                    currentSprite = units[matchIndex];
                    currentSprite.removeFlags(4);
                    currentSprite.priority = 7;
                    // Clears bit 0x40000 of flags.
                    currentSprite.flags &= -262145;
                    currentSprite.posX = centerX;
                    currentSprite.posY = centerY - toScreenY(centerY);
                    addActor(130, 1, centerX, centerY, 19);
                    // Second actor sits 23808/256 = 93 px above the first.
                    addActor(130, 0, centerX, centerY - (23808), 19);
                    currentSprite.stateChanged = true;
                    if (currentSprite.attributes[3] >= 10) {
                        // A pending set code minus 10 becomes 0 when it equals choiceIndex[0],
                        // else 1; 12 with choiceIndex[0] 2 gives 0.
                        currentSprite.attributes[3] -= 10;
                        currentSprite.attributes[3] = (currentSprite.attributes[3] == choiceIndex[0]) ? 0 : 1;
                        turnOver = false;
                        playAlert = false;
                        setViewMode(2);
                    }
                }
                queueEventNoUnit(7, null, centerX, centerY, 0);
                break;
        }
        // Runs even after setViewMode(2) above, so mode 5 is the one left in place.
        setViewMode(5);
        if (planeSet >= 0) {
            // Only a real plane set clears its dirty entry and raises bit 16 of dirtyFlags.
            dirtyFlags2[planeSet] = 0;
            dirtyFlags = dirtyFlags | 16;
        }
    }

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
        // lastInputKey counts down by elapsed frame time and stops once it goes negative.
        if (lastInputKey >= 0) {
            lastInputKey -= frameDelta;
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
                    setState(35);
                }
            } else {
                pressCount = 0;
            }
        }
        // Applies every sprite change queued since the last frame, then clears the queue, so each
        // change takes effect exactly once.
        for (int i = 0; i < GameUnit.queuedCount; i++) {
            GameUnit sprite;
            // Bit 4 of a change makes the sprite explode, unless the sprite already has flag 4.
            // Type 14 sprites use attrs[19] as the explosion value and all others use attrs[5].
            if (!(sprite = GameUnit.queuedUnits[i]).hasFlag(4) && (GameUnit.queuedFlags[i] & 4) != 0) {
                sprite.damageArea(sprite.posX, sprite.posY, sprite.kind == 14 ? sprite.attributes[19] : sprite.attributes[5]);
            }
            // Bits 0x100000, 0x200000 and 0x400000 are masked out before applyUpdate; the 0x100000
            // and 0x400000 bits are acted on separately below.
            sprite.setFlags(GameUnit.queuedFlags[i] & ~0x700000);
            // For type 16 sprites with attrs[1] from 16 to 20, both the sprite's tile and the tile
            // one row above it lose their occupant. 2048 is 8 pixels in fixed point, which is one
            // tile row.
            if (sprite.kind == 16 && sprite.attributes[1] >= 16 && sprite.attributes[1] <= 20) {
                int upperTile = tileIndex(sprite.posX, sprite.posY - 2048);
                setHighNibble(tileIndex(sprite.posX, sprite.posY), 0);
                setHighNibble(upperTile, 0);
            }
            // 0x400000 destroys the sprite after its update has been applied.
            if ((GameUnit.queuedFlags[i] & 0x400000) != 0) {
                sprite.releaseSlots();
            }
            if ((GameUnit.queuedFlags[i] & 0x800000) != 0) {
                sprite.priority = 7;
            }
            // 0x100000 sets animation state 1 for type 16 sprites with attrs[1] of 0 or 8, and
            // state 2 otherwise; the tile under the sprite is invalidated so it is redrawn.
            if ((GameUnit.queuedFlags[i] & 0x100000) != 0) {
                if (sprite.kind == 16 && (sprite.attributes[1] == 8 || sprite.attributes[1] == 0)) {
                    sprite.priority = 1;
                } else {
                    sprite.priority = 2;
                }
                clearBlockedFlag(tileIndex(sprite.posX, sprite.posY));
            }
            GameUnit.queuedFlags[i] = 0;
        }
        GameUnit.queuedCount = 0;
        // Every early exit from input handling is a break out of this block, so the queue
        // stepping, redraws and camera still run on that frame.
        input: {
            if (phase == 0 || phase == 110) {
                // 0xdffff covers key bits 0 to 19 except bit 17. Holding any of them on a human
                // turn reopens the turn while the unit still has movement left, and hides any hint
                // except hint 6.
                if (isPlayerTurn && (keysHeld & 0xdffff) != 0) {
                    if (!autoMode && !turnEnding && selectedUnit.attributes[7] - heroKills > 0) {
                        turnOver = false;
                    }
                    if (lastKeyState != 6) {
                        bannerTimer = -1;
                    }
                }
                // End-turn key 0x8000. If the unit has done nothing yet, dialog 44 is shown and
                // nothing else is handled this frame; otherwise the request is stored for the
                // human branch below.
                if (phase != 110 && isPlayerTurn && humanControl && (keysPressed & 0x8000) != 0 && !autoPlay
                        && currentCommand != 50) {
                    if (!finished) {
                        setMenuItem(44, 29, 4);
                        break input;
                    }
                    introDone = true;
                }
                // In state 110, fire keys (0x4020) are ignored and keys 0xd04 drive the overlay
                // menu; neither reaches the turn logic.
                if (phase == 110) {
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
                if (phase != 110 || levelIndex == campaignFirstLevel[3] || (keysPressed & 0x8000) == 0) {
                    // Shows message 5 once per turn, the first time elapsedFrames is above zero
                    // while a human-controlled unit has not acted and the camera is still.
                    if (!timeWarningShown && elapsedFrames > 0L && !finished && phase != 110 && isPlayerTurn
                            && humanControl && !autoMode && !fireHeld) {
                        startMove(100, 5, 0, 1, 1, 70);
                        initialized = false;
                        timeWarningShown = true;
                    }
                    // The turn goes on while it is not over, elapsedFrames is below 45000 and the
                    // active unit (if any) has attrs[8] above 0; otherwise the else branch at the
                    // end forces the next turn or unit.
                    if (!turnOver && elapsedFrames < 45000L && (selectedUnit == null || selectedUnit.attributes[8] > 0)) {
                        advanceTimer();
                        // The computer plans only when the action queue is empty, so it never
                        // issues a new step while earlier ones are still moving.
                        if (!isPlayerTurn) {
                            if (actionTail == actionHead) {
                                // If unit and target are both within 111 pixels (28416 in fixed
                                // point) on each axis, the camera centres once on their midpoint.
                                // For example, x values of 10240 and 30720 give a midpoint of
                                // 10240 + (20480 >> 1) = 20480, which is 80 pixels.
                                if (!cameraCentered && pathGoal != null && (selectedUnit.posX - pathGoal.posX >= 0
                                        ? selectedUnit.posX - pathGoal.posX : -(selectedUnit.posX - pathGoal.posX)) < 28416
                                        && (selectedUnit.posY - pathGoal.posY >= 0 ? selectedUnit.posY - pathGoal.posY
                                        : -(selectedUnit.posY - pathGoal.posY)) < 28416) {
                                    int midX = selectedUnit.posX + (pathGoal.posX - selectedUnit.posX >> 1);
                                    int midY = selectedUnit.posY + (pathGoal.posY - selectedUnit.posY >> 1);
                                    int anchorX = midX;
                                    setViewTarget(midX, midY, true, false);
                                    cameraCentered = true;
                                } else if (controlMode == 2) {
                                    aiCoverX = -1;
                                    aiMoved = false;
                                    if (needUnitSelection) {
                                        aiAiming = true;
                                    }
                                    // Planning waits for the camera to stop and the queue to
                                    // empty.
                                    if (!fireHeld && actionHead == actionTail) {
                                        aiTargetCount = 0;
                                        // Collects the units indices the active unit can see,
                                        // leaving out any unit with flag 512.
                                        for (int i = 0; i < unitCount; i++) {
                                            if (selectedUnit.isValidTarget(units[i]) && !units[i].hasFlag(512)) {
                                                aiTargetIndices[aiTargetCount++] = i;
                                            }
                                        }
                                        // When a new unit is needed, the search starts at
                                        // currentUnit, or at index 0 in drop mode.
                                        if (needUnitSelection) {
                                            int unitIndex = compact ? 0 : currentUnit;
                                            int firstReady = -1;
                                            pathValidator = null;
                                            pathGoal = null;
                                            GameUnit chosen;
                                            if (unitIndex >= 0) {
                                                // Drop mode scans up to unitCount units,
                                                // wrapping at the end; otherwise only the unit at
                                                // the start index is examined. A unit that cannot
                                                // act only moves the index on.
                                                for (int tries = 0; tries < (compact ? unitCount : 1); tries++) {
                                                    if (!isPlayerUnit(units[unitIndex])) {
                                                        unitIndex++;
                                                        if (unitIndex >= unitCount) {
                                                            unitIndex = 0;
                                                        }
                                                    } else {
                                                        if (compact) {
                                                            pathValidator = units[unitIndex];
                                                            aiTargetIndex = aiTargetIndices[0];
                                                            pathGoal = units[aiTargetIndex];
                                                            // In drop mode the first unit that can act takes the
                                                            // first visible unit as its target. If that unit is
                                                            // at or below the map's bottom edge, a move back to
                                                            // 4 pixels above that edge is queued.
                                                            if (pathValidator.posY >> 8 >= worldHeight && actionHead == actionTail) {
                                                                queueEvent(3, pathValidator, pathValidator.posX, worldHeight - 4 << 8, 0,
                                                                        pathValidator.attributes[12]);
                                                            }
                                                            break;
                                                        }
                                                        // Units with attrs[4] == 1 look for an attack target
                                                        // first, and the first such unit is remembered as a
                                                        // fallback.
                                                        if (units[unitIndex].attributes[4] == 1) {
                                                            int target = pickWeakestTarget(units[unitIndex]);
                                                            if (firstReady < 0) {
                                                                firstReady = unitIndex;
                                                            }
                                                            if (target >= 0) {
                                                                selectTarget(target);
                                                                currentUnit = unitIndex;
                                                                pathValidator = units[unitIndex];
                                                                break;
                                                            }
                                                        }
                                                        // Other units take the nearest target. If there is
                                                        // none, the first of them stays as a candidate aimed
                                                        // at the first visible unit.
                                                        if (units[unitIndex].attributes[4] != 1) {
                                                            int target;
                                                            if ((target = pickFirstTarget(units[unitIndex])) >= 0) {
                                                                currentUnit = unitIndex;
                                                                pathValidator = units[unitIndex];
                                                                selectTarget(target);
                                                                break;
                                                            }
                                                            if (pathValidator == null) {
                                                                pathValidator = units[unitIndex];
                                                                aiTargetIndex = aiTargetIndices[0];
                                                                pathGoal = units[aiTargetIndex];
                                                            }
                                                        }
                                                        unitIndex++;
                                                        if (unitIndex >= unitCount) {
                                                            unitIndex = 0;
                                                        }
                                                    }
                                                }
                                                // A priority target whose slot is still active
                                                // overrides the chosen target, and the unit search
                                                // is finished for the turn.
                                                if (aiPriorityTarget >= 0 && spriteSlots[findUnitIndex(aiPriorityTarget)].hasAmmo()) {
                                                    aiTargetIndex = aiPriorityTarget;
                                                    pathGoal = spriteSlots[findUnitIndex(aiPriorityTarget)];
                                                    needUnitSelection = false;
                                                }
                                                // If nothing was picked, the first attack-capable
                                                // unit that could act is used.
                                                if (pathValidator == null && firstReady >= 0) {
                                                    currentUnit = firstReady;
                                                    aiTargetIndex = firstReady;
                                                    pathValidator = units[aiTargetIndex];
                                                }
                                                chosen = pathValidator;
                                            } else {
                                                chosen = null;
                                            }
                                            pathValidator = chosen;
                                        } else {
                                            selectTarget(pickFirstTarget(pathValidator));
                                        }
                                        // Units with attrs[4] == 3 follow the waypoints in
                                        // pathPoints instead of hunting: when the current row has
                                        // kind 4 they path to it and advance pathPointIndex, then
                                        // switch to aiming.
                                        if (pathValidator != null && pathValidator.attributes[4] == 3) {
                                            clearBlockedFlag(tileIndex(pathValidator.posX, pathValidator.posY));
                                            if (pathPoints[pathPointIndex][2] == 4) {
                                                GameUnit unit = pathValidator;
                                                int pointX = pathPoints[pathPointIndex][0] << 8;
                                                int zero = 0;
                                                // Waypoints are in pixels, so the shifts by 8 cancel
                                                // and dividing by 16 and by 8 gives column and row;
                                                // for example, point (100, 37) gives tile (6, 4).
                                                planPath(unit, (pointX >> 8) / 16, (pathPoints[pathPointIndex][1] << 8 >> 8) / 8,
                                                        true, 0, false);
                                                // actionResult 2 ends input handling for this frame,
                                                // so planning runs again next frame.
                                                if (actionResult == 2) {
                                                    break input;
                                                }
                                                pathPointIndex++;
                                            }
                                            if (actionHead != actionTail) {
                                                selectedUnit.cancelCharge();
                                            }
                                            // Marks the tile the unit stands on before it moves to
                                            // aiming.
                                            tileFlags[tileIndex(pathValidator.posX, pathValidator.posY)] |= 4;
                                            setViewMode(1);
                                        } else if (actionHead == actionTail) {
                                            // With no usable unit, the computer moves on to its
                                            // next unit; turnOver becomes true when tryEndTurn
                                            // reports none left.
                                            if (pathValidator == null) {
                                                turnOver = !tryEndTurn();
                                            } else {
                                                // With 6 or more special points, a shot left and a
                                                // fresh unit, the computer tries a special weapon on
                                                // half of such frames (nextRandom below 50).
                                                if (dirtyFlags2[activeSlot] >= 6 && needUnitSelection
                                                        && nextRandom(0, 100) < 50 && shotsLeft > 0) {
                                                    // The camera first brings the unit into view (margin
                                                    // 25) and input stops for the frame; the special is
                                                    // fired on a later frame.
                                                    if (!cameraCentered && !turnOver
                                                            && !isOnScreen(selectedUnit.posX, selectedUnit.posY, 25)) {
                                                        centerOnUnit(selectedUnit);
                                                        cameraCentered = true;
                                                        break input;
                                                    }
                                                    GameUnit enemy;
                                                    // Weapon 0 is fired at the nearest enemy and message
                                                    // 513 + weapon is shown, then the turn passes on.
                                                    if ((enemy = selectedUnit.findNearestEnemy()) != null) {
                                                        nextRandom(0, 100);
                                                        int zero = 0;
                                                        selectedWeapon = 0;
                                                        fireSpecial(activeSlot, selectedWeapon, enemy.posX, enemy.posY);
                                                        startMove(100, 513 + selectedWeapon, 0, 1, 1, 70);
                                                        turnOver = !updateAfterAction();
                                                        break input;
                                                    }
                                                }
                                                // Without a target, the unit is shown and the next
                                                // unit is taken.
                                                if (pathGoal == null) {
                                                    centerOnUnit(pathValidator);
                                                    turnOver = !tryEndTurn();
                                                } else {
                                                    // The chosen unit becomes the active unit, and its
                                                    // target becomes targetUnit, which the shot code
                                                    // uses to resolve hits.
                                                    selectUnit(pathValidator);
                                                    targetUnit = pathGoal;
                                                    // This camera test matches the one at the top of the
                                                    // AI branch: on its first pass it centres the camera
                                                    // between unit and target.
                                                    if (!cameraCentered && (selectedUnit.posX - pathGoal.posX >= 0
                                                            ? selectedUnit.posX - pathGoal.posX : -(selectedUnit.posX - pathGoal.posX)) < 28416
                                                            && (selectedUnit.posY - pathGoal.posY >= 0 ? selectedUnit.posY - pathGoal.posY
                                                            : -(selectedUnit.posY - pathGoal.posY)) < 28416) {
                                                        int midX = selectedUnit.posX + (pathGoal.posX - selectedUnit.posX >> 1);
                                                        int midY = selectedUnit.posY + (pathGoal.posY - selectedUnit.posY >> 1);
                                                        int anchorX = midX;
                                                        setViewTarget(midX, midY, true, false);
                                                        cameraCentered = true;
                                                    } else {
                                                        // If both are on screen, the camera eases to their
                                                        // midpoint; if not, it follows the unit, and
                                                        // planning waits while the unit is still off screen.
                                                        if (isOnScreen(selectedUnit.posX, selectedUnit.posY, 0)
                                                                && isOnScreen(pathGoal.posX, pathGoal.posY, 0)) {
                                                            int midX = selectedUnit.posX + (pathGoal.posX - selectedUnit.posX >> 1);
                                                            int midY = selectedUnit.posY + (pathGoal.posY - selectedUnit.posY >> 1);
                                                            int anchorX = midX;
                                                            setViewTarget(midX, midY, true, false);
                                                        } else {
                                                            centerOnUnit(selectedUnit);
                                                            if (!isOnScreen(selectedUnit.posX, selectedUnit.posY, 0)) {
                                                                break input;
                                                            }
                                                        }
                                                        // computeAngle is treated as a 256-step turn: multiplying
                                                        // by 360 and shifting right by 8 gives degrees. For
                                                        // example, 64 gives 90 degrees and an aimAngleFixed
                                                        // of 23040.
                                                        aimAngleFixed = (aimAngle = (aimAngle = computeAngle(pathGoal.posX - pathValidator.getPixelX(),
                                                                pathGoal.posY - pathValidator.getPixelY())) * 360 >> 8) << 8;
                                                        int aimX = pathGoal.posX;
                                                        int aimY = pathGoal.posY;
                                                        aiUsesCover = false;
                                                        // The movement cost table is chosen once per plan
                                                        // from the active unit's weight.
                                                        frameMap = selectedUnit.isSpecialUnit() ? cachedResource : footFrames;
                                                        setViewMode(2);
                                                        // From difficulty 2 up, any active hazard within
                                                        // distance 128 of the unit becomes the point to walk
                                                        // to; because the loop does not stop, the last such
                                                        // hazard in iconTable wins.
                                                        if (vibrationMode >= 2) {
                                                            for (int i = 0; i < squadSize; i++) {
                                                                GameUnit hazard;
                                                                if ((hazard = spriteSlots[findUnitIndex(iconTable[i][2])]).hasAmmo()
                                                                        && approxDistance(hazard.posX, hazard.posY, pathValidator.posX, pathValidator.posY) < 128) {
                                                                    aimX = hazard.posX;
                                                                    aimY = hazard.posY;
                                                                    aiUsesCover = true;
                                                                }
                                                            }
                                                        }
                                                        // Heavy units, at any difficulty but 0, look for the
                                                        // nearest enterable object within 128 that nothing
                                                        // is linked to, and record it in aiCoverX and
                                                        // aiCoverY as the place to go.
                                                        if (vibrationMode != 0 && pathValidator.isSpecialUnit()) {
                                                            int bestDistance = 9999999;
                                                            for (int i = 0; i < objectCount; i++) {
                                                                GameUnit object;
                                                                int dist;
                                                                if ((object = objects[i]) != null && object.isSiegeReady()
                                                                        && (dist = approxDistance(object.posX, object.posY, pathValidator.posX, pathValidator.posY))
                                                                        < 128 && dist < bestDistance && object.escort == null) {
                                                                    bestDistance = dist;
                                                                    aiCoverX = aimX = object.posX;
                                                                    aiCoverY = aimY = object.posY;
                                                                    aiUsesCover = true;
                                                                }
                                                            }
                                                        }
                                                        // The unit fires from where it stands when no cover
                                                        // object was found and either it is already linked,
                                                        // or it is in range with a clear line of fire, not
                                                        // in drop mode, and is not using cover at difficulty
                                                        // 3. Otherwise it moves.
                                                        if (aiCoverX < 0 && (pathValidator.escort != null || (!aiUsesCover || vibrationMode != 3)
                                                                && !compact && isWithinRange(pathValidator, pathGoal)
                                                                && pathValidator.canAttack(pathGoal))) {
                                                            setViewMode(1);
                                                            // If aiming could not start, or a linked unit is out
                                                            // of range, the computer moves to its next unit.
                                                            if (controlMode != 1 || pathValidator.escort != null && !isWithinRange(pathValidator, pathGoal)) {
                                                                turnOver = !tryEndTurn();
                                                            }
                                                        } else {
                                                            // The movement branch; the tile being left is
                                                            // redrawn first.
                                                            clearBlockedFlag(tileIndex(selectedUnit.posX, selectedUnit.posY));
                                                            // Drop mode moves the unit straight up by its
                                                            // movement allowance, attrs[7]. For example, row 3
                                                            // with 5 moves gives -2: the path goes to row 0, and
                                                            // a move to -16 pixels (-4096) is queued so the unit
                                                            // leaves the top edge.
                                                            if (compact) {
                                                                int unitY = pathValidator.posY;
                                                                int zero = 0;
                                                                int row = (unitY >> 8) / 8 - pathValidator.attributes[7];
                                                                planPath(pathValidator, (pathValidator.posX >> 8) / 16, row < 0 ? 0 : row, true, 0,
                                                                        false);
                                                                if (row < 0) {
                                                                    queueEvent(3, pathValidator, pathValidator.posX, -4096, 0, pathValidator.attributes[12]);
                                                                }
                                                            } else if (pathValidator.escort == null) {
                                                                // Aim point and target are converted to tile column
                                                                // and row: x in pixels divided by 16, y divided by
                                                                // 8.
                                                                int zero = 0;
                                                                int aimCol = (aimX >> 8) / 16;
                                                                int aimRow = (aimY >> 8) / 8;
                                                                int targetCol = (pathGoal.posX >> 8) / 16;
                                                                int targetRow = (pathGoal.posY >> 8) / 8;
                                                                // The first pass paths towards the aim point (a
                                                                // hazard, a cover object or the target itself).
                                                                if (!endingFlag) {
                                                                    planPath(pathValidator, aimCol, aimRow, true, 0, true);
                                                                    if (actionResult == 2) {
                                                                        break input;
                                                                    }
                                                                }
                                                                // If cover was chosen and the approach path came
                                                                // back with result 1 and nothing queued, the unit is
                                                                // sent to the cover object with moveTo instead.
                                                                if (!endingFlag && aiCoverX >= 0 && actionHead == actionTail
                                                                        && actionResult == 1) {
                                                                    pathValidator.tryCapture(aiCoverX, aiCoverY);
                                                                    endingFlag = true;
                                                                } else {
                                                                    // Once the approach is done, later passes path
                                                                    // straight at the target's tile.
                                                                    endingFlag = true;
                                                                    if (actionHead == actionTail) {
                                                                        planPath(pathValidator, targetCol, targetRow, true, 0, true);
                                                                        if (actionResult == 2) {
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
                                                            tileFlags[tileIndex(selectedUnit.posX, selectedUnit.posY)] |= 4;
                                                            selectedUnit.cancelCharge();
                                                            setViewMode(1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (controlMode == 1 && !fireHeld) {
                                    // The hit check runs once after planning. A unit that cannot
                                    // hit its target, with no suitable obstacle to shoot instead,
                                    // goes back to planning if it still has moves and is not
                                    // linked; otherwise the next unit is taken.
                                    if (aiAiming) {
                                        aiAiming = false;
                                        if (pathGoal == null || pathValidator == null || pathValidator.attributes[4] == 3) {
                                            turnOver = !tryEndTurn();
                                            break input;
                                        }
                                        // An obstacle counts as a target when it is type 14 and
                                        // visible to the unit, or when it is type 16 and linked to
                                        // the aimed-at target.
                                        if (!pathValidator.isReachable(pathGoal) && (obstacle == null
                                                || (obstacle.kind != 14 || !pathValidator.isValidTarget(obstacle))
                                                && (obstacle.kind != 16 || obstacle.escort != pathGoal))) {
                                            if (pathValidator.getMoveRange() > 0 && pathValidator.escort == null) {
                                                controlMode = 2;
                                                break input;
                                            }
                                            turnOver = !tryEndTurn();
                                            break input;
                                        }
                                    }
                                    cursorActor.flags &= ~0x40000;
                                    // The aim is recomputed from the unit's centre to the target
                                    // using the same degree conversion as the planning step.
                                    aimAngleFixed = (aimAngle = computeAngle(pathGoal.posX - pathValidator.getPixelX(),
                                            pathGoal.posY - pathValidator.getPixelY()) * 360 >> 8) << 8;
                                    // Units whose attrs[17] is non-zero fire through a type-6
                                    // action carrying the fixed-point angle. A unit that stood
                                    // still and cannot fire gives up its remaining shots.
                                    if (pathValidator.attributes[17] != 0 && (pathValidator.canAttack(pathGoal) || obstacle != null
                                            && (obstacle.kind == 14 && pathValidator.isValidTarget(obstacle)
                                            || obstacle.kind == 16 && obstacle.escort == pathGoal))) {
                                        queueDefaultEvent(6, pathValidator, aimAngleFixed, 0);
                                    } else {
                                        if (!aiMoved) {
                                            shotsLeft = 0;
                                        }
                                        turnOver = !updateAfterAction();
                                    }
                                }
                            }
                        } else if ((actionTail == actionHead || actionTypes[actionHead] == 4) && phase != 110) {
                            if (introDone) {
                                bannerTimer = -1;
                                turnOver = !tryEndTurn();
                            } else {
                                // Specials need an unused turn with a shot available: more than 0
                                // shots for normal units and more than 1 for heavy ones, with no
                                // special already running and an empty queue.
                                if (!attacking && (shotsLeft > 0 && !selectedUnit.isSpecialUnit() || selectedUnit.isSpecialUnit() && shotsLeft > 1)
                                        && !autoPlay && actionTail == actionHead) {
                                    if (controlMode != 4) {
                                        if ((keysPressed & 0x40000) != 0) {
                                            // Assigns and tests in one step. The menu opens only
                                            // when it was closed and the player has 6 or more
                                            // points; pressing again when it is open, or with too
                                            // few points, returns to mode 2.
                                            if (specialMenuOpen = !specialMenuOpen && dirtyFlags2[activeSlot] >= 6) {
                                                if (specialState != 2) {
                                                    specialState = 2;
                                                    refreshSpecialBar();
                                                }
                                                selectedWeapon = 0;
                                                specialState = 2;
                                                GameUnit nearest;
                                                // Targeting starts with the cursor on the nearest
                                                // target, snapped to that target's tile.
                                                if (selectedUnit != null && (nearest = selectedUnit.findNearestEnemy()) != null) {
                                                    cursorActor.posX = nearest.posX;
                                                    cursorActor.posY = nearest.posY;
                                                    cursorTileX = (cursorActor.posX >> 8) / 16;
                                                    int cursorY = cursorActor.posY;
                                                    int zero = 0;
                                                    cursorTileY = (cursorY >> 8) / 8;
                                                }
                                                setViewMode(4);
                                                // The flag is cleared at once because mode 4 itself
                                                // now stands for the open targeting menu.
                                                specialMenuOpen = false;
                                                break input;
                                            }
                                            setViewMode(2);
                                            break input;
                                        }
                                    } else if ((keysPressed & 0x4020) != 0 && cursorActor.animId != 1) {
                                        queueEvent(8, selectedUnit, cursorActor.posX, cursorActor.posY, 1, selectedWeapon);
                                        dirtyFlags2[activeSlot] = 0;
                                    }
                                }
                                // Free cursor movement needs human control in state 0, no special
                                // menu, no mode 5, and not dialog 50 combined with mode 2.
                                if (humanControl && phase == 0 && !specialMenuOpen && controlMode != 5
                                        && (currentCommand != 50 || controlMode != 2)) {
                                    // In mode 2, or when a direction key is pressed during a shot,
                                    // the cursor snaps back to the unit and the camera stops
                                    // following the shot.
                                    if (phase == 0 && controlMode == 2 || cursorSlot >= 0 && (keysHeld & 0x3fde) != 0) {
                                        cameraOnShot = false;
                                        if (cursorActor.posX != selectedUnit.posX || cursorActor.posY != selectedUnit.posY) {
                                            setCameraPos(selectedUnit.posX, selectedUnit.posY);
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
                                        if (cursorTileX >= mapWidth) {
                                            cursorTileX = mapWidth - 1;
                                        }
                                        if (cursorTileY < 0) {
                                            cursorTileY = 0;
                                        }
                                        if (cursorTileY >= mapHeight) {
                                            cursorTileY = mapHeight - 1;
                                        }
                                        // The cursor is placed at the centre of its tile: for tile
                                        // (3, 2), x = (3 << 12) + 2048 = 14336 (56 px) and y = (2
                                        // << 11) + 1024 = 5120 (20 px).
                                        cursorActor.posX = (cursorTileX << 12) + 2048;
                                        cursorActor.posY = (cursorTileY << 11) + 1024;
                                    }
                                }
                                // All mode keys below are ignored while dialog 50 is up.
                                if (currentCommand != 50) {
                                    if (controlMode == 1) {
                                        // In aiming mode, key 0x80000 returns to walking if
                                        // movement remains.
                                        if ((keysPressed & 0x80000) != 0 && heroKills < selectedUnit.attributes[7]) {
                                            setCameraPos(selectedUnit.posX, selectedUnit.posY);
                                            setViewMode(2);
                                            break input;
                                        }
                                        // Up and down change pendingAction2 by 20 per frame, clamped to
                                        // 0 through 350, and consume the frame's input.
                                        if ((keysHeld & 0x404) != 0) {
                                            if ((pendingAction2 += 20) > 350) {
                                                pendingAction2 = 350;
                                            }
                                            break input;
                                        }
                                        if ((keysHeld & 0x900) != 0) {
                                            if ((pendingAction2 -= 20) < 0) {
                                                pendingAction2 = 0;
                                            }
                                            break input;
                                        }
                                        // Fire queues a type-6 action with the current aim and
                                        // counts as acting; it only runs when the queue is empty.
                                        if ((keysPressed & 0x4020) != 0 && actionTail == actionHead && isPlayerTurn) {
                                            queueDefaultEvent(6, selectedUnit, aimAngleFixed, 0);
                                            finished = true;
                                            break input;
                                        }
                                    } else if (humanControl && (keysPressed & 0x80000) != 0) {
                                        if (shotsLeft <= 0) {
                                            startMove(100, 6, 0, 1, 1, 70);
                                            break input;
                                        }
                                        setViewMode(1);
                                        break input;
                                    }
                                    // Key bit 1 switches between free cursor (mode 0) and walking
                                    // (mode 2), and always re-centres the cursor on the unit.
                                    if (controlMode == 0) {
                                        if ((keysPressed & 1) != 0) {
                                            setCameraPos(selectedUnit.posX, selectedUnit.posY);
                                            setViewMode(2);
                                            break input;
                                        }
                                    } else if (actionTail == actionHead) {
                                        if ((keysPressed & 1) != 0) {
                                            setCameraPos(selectedUnit.posX, selectedUnit.posY);
                                            setViewMode(0);
                                            cursorActor.flags &= ~0x40000;
                                            break input;
                                        }
                                        // In mode 4, key 0x40000 leaves special targeting and
                                        // returns to walking.
                                        if (controlMode == 4 && (keysPressed & 0x40000) != 0) {
                                            setCameraPos(selectedUnit.posX, selectedUnit.posY);
                                            setViewMode(2);
                                            break input;
                                        }
                                    }
                                    // Left and right rotate the aim by nextSpeedLevel and wrap
                                    // within one turn. For example, 92000 + 400 = 92400, which
                                    // wraps to 240.
                                    if (controlMode == 1) {
                                        if ((keysHeld & 0x2040) != 0) {
                                            finished = true;
                                            if ((aimAngleFixed += nextSpeedLevel()) >= 92160) {
                                                aimAngleFixed -= 92160;
                                            }
                                            aimAngle = aimAngleFixed >> 8;
                                        } else if ((keysHeld & 0x1010) != 0) {
                                            finished = true;
                                            if ((aimAngleFixed -= nextSpeedLevel()) < 0) {
                                                aimAngleFixed += 92160;
                                            }
                                            aimAngle = aimAngleFixed >> 8;
                                        } else {
                                            speedLevel = 0;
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
                                    if (controlMode == 2 || actionTail != actionHead && isPlayerTurn && actionTypes[previous] == 4
                                            && cursorSlot >= 0 && !cameraOnShot) {
                                        // Fire or special keys in this state switch to aiming
                                        // instead of walking, if a shot is left.
                                        if ((keysPressed & 0x44020) != 0) {
                                            if (shotsLeft <= 0) {
                                                startMove(100, 6, 0, 1, 1, 70);
                                            } else if ((keysPressed & 0x4020) != 0) {
                                                setViewMode(1);
                                            }
                                        } else {
                                            // Unit and cursor positions are reduced to tile column
                                            // and row (pixels divided by 16 and by 8).
                                            int unitX = selectedUnit.posX;
                                            int colRemainder = 0;
                                            int unitCol = (unitX >> 8) / 16;
                                            int unitRow = (selectedUnit.posY >> 8) / 8;
                                            int cursorCol = (cursorActor.posX >> 8) / 16;
                                            int cursorY = cursorActor.posY;
                                            int rowRemainder = 0;
                                            int cursorRow = (cursorY >> 8) / 8;
                                            // A step is taken only when the cursor is on one of
                                            // the eight neighbouring tiles and the unit still has
                                            // movement left.
                                            if ((cursorCol != unitCol || cursorRow != unitRow)
                                                    && (cursorCol - unitCol >= 0 ? cursorCol - unitCol : -(cursorCol - unitCol)) <= 1
                                                    && (cursorRow - unitRow >= 0 ? cursorRow - unitRow : -(cursorRow - unitRow)) <= 1
                                                    && selectedUnit.attributes[7] > heroKills) {
                                                // A blocked diagonal falls back to its vertical
                                                // part, then its horizontal part, then to held keys
                                                // that suggest another neighbour. For example, from
                                                // (5,5) towards (6,4): if (6,4) is blocked but (5,4)
                                                // is open, the step goes to (5,4).
                                                if (!canPlace(selectedUnit, unitCol, unitRow, cursorCol, cursorRow)) {
                                                    if (canPlace(selectedUnit, unitCol, unitRow, unitCol, cursorRow) && cursorRow != unitRow) {
                                                        cursorCol = unitCol;
                                                    } else if (canPlace(selectedUnit, unitCol, unitRow, cursorCol, unitRow)
                                                            && cursorCol != unitCol) {
                                                        cursorRow = unitRow;
                                                    } else if ((keysHeld & 0x3454) != 0
                                                            && canPlace(selectedUnit, unitCol, unitRow, cursorCol, unitRow - 1)) {
                                                        cursorRow = unitRow - 1;
                                                    } else if ((keysHeld & 0x3950) != 0
                                                            && canPlace(selectedUnit, unitCol, unitRow, cursorCol, unitRow + 1)) {
                                                        cursorRow = unitRow + 1;
                                                    } else if ((keysHeld & 0x1d14) != 0
                                                            && canPlace(selectedUnit, unitCol, unitRow, unitCol - 1, cursorRow)) {
                                                        cursorCol = unitCol - 1;
                                                    } else if ((keysHeld & 0x2d44) != 0
                                                            && canPlace(selectedUnit, unitCol, unitRow, unitCol + 1, cursorRow)) {
                                                        cursorCol = unitCol + 1;
                                                    }
                                                }
                                                // A valid step queues a type-2 move and moves the
                                                // cursor to the new tile; otherwise the cursor
                                                // returns to the unit's tile.
                                                if (canPlace(selectedUnit, unitCol, unitRow, cursorCol, cursorRow)) {
                                                    if (cursorSlot >= 0 && !cameraOnShot) {
                                                        spotted = true;
                                                    }
                                                    queueEventAt(2, selectedUnit, cursorCol, cursorRow, 0, selectedUnit.attributes[12]);
                                                    setCursor(cursorCol, cursorRow);
                                                    finished = true;
                                                } else {
                                                    setCursor(unitCol, unitRow);
                                                }
                                            }
                                            // Keeps the view on the walking unit.
                                            scrollToUnit(selectedUnit);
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
                        advanceTimer();
                        turnOver = !turnEnding && elapsedFrames < 45000L ? !updateAfterAction() : !tryEndTurn();
                    }
                }
            }
        }
        switch (phase) {
            case 0:
            case 110:
                {
                    // A pending restart replaces the rest of the gameplay frame.
                    if (restartRequested) {
                        restartLevel();
                        break;
                    }
                    // The shot sprite is returned to the pool whenever no shot is flying.
                    if (cursorSlot < 0 && cursorSprite != null) {
                        cursorSprite.kind = 0;
                        GameUnit.dropPending(cursorSprite);
                    }
                    // Finished effects are released and the list is shifted down over them. The
                    // entry shifted into slot i is not checked until the next frame.
                    for (int i = 0; i < effectCount; i++) {
                        if (effects[i].isAnimFinished()) {
                            effects[i].kind = 0;
                            GameUnit.dropPending(effects[i]);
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
                    fogEnabled = true;
                    // walk the queued actions from head to tail
                    int index = actionHead;
                    // Each pass steps one action. The loop ends when the index reaches actionTail,
                    // when an action flagged 1 has run with no blocking index set, or when an
                    // action flagged 2 would not be first.
                    while (true) {
                        if (index != actionTail) {
                            int flags = actionFlags[index];
                            int kind = actionTypes[index];
                            int argX = actionX[index];
                            int argY = actionY[index];
                            GameUnit sprite = actionSprites[index];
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
                                                    if ((flags & 4) == 0 && sprite.attributes[1] == 12
                                                            && selectedUnit.findClosestEnemy() != null) {
                                                        break actionFinished;
                                                    }
                                                    int direction;
                                                    // A negative result from turnToward means no new
                                                    // direction this tick. When setFrame reports true,
                                                    // the tick counter restarts; the action finishes
                                                    // once the direction equals argX.
                                                    if ((direction = turnToward(actionTicks[index], argX, sprite.attributes[36],
                                                            actionParams[index], 8)) >= 0) {
                                                        if (direction != sprite.attributes[36]) {
                                                            sprite.stateChanged = true;
                                                        }
                                                        sprite.attributes[36] = direction;
                                                        if (sprite.setAnimationOrStep(direction)) {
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
                                                    GameUnit target;
                                                    if (sprite.attributes[31] >= 0 && (target = sprite.findClosestEnemy()) != null
                                                            && phase != 110) {
                                                        GameUnit part = sprite.getSlotUnit(0);
                                                        int direction;
                                                        if ((direction = turnToward(999, part.facingTo(target.posX, target.posY),
                                                                part.attributes[36], 1, 8)) >= 0) {
                                                            if (part.attributes[36] != direction) {
                                                                part.stateChanged = true;
                                                            }
                                                            part.attributes[36] = direction;
                                                            part.setAnimationOrStep(direction);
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
                                                    int startX = sprite.getPixelX();
                                                    int startY = sprite.getPixelY();
                                                    // Launch happens only once per action: flag 8 is set
                                                    // here, and a second shot cannot start while
                                                    // cursorSlot is non-negative.
                                                    if (!sprite.hasFlag(8) && !sprite.hasFlag(256) && cursorSlot < 0) {
                                                        cameraOnShot = true;
                                                        if (isPlayerTurn) {
                                                            if (activeSlot == 0) {
                                                                shotsFired++;
                                                            } else {
                                                                resourceBase++;
                                                            }
                                                        }
                                                        playSound(3);
                                                        sprite.removeFlags(128);
                                                        sprite.addFlags(8);
                                                        sprite.attributes[42] = aimAngle;
                                                        actionEffects[index] = null;
                                                        shotLanded = false;
                                                        // Flight time comes from the sprite, with 16 as its
                                                        // last argument.
                                                        cursorSlot = 0 + sprite.directionTo(argX, argY, 16);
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
                                                                length = approxSqrt((deltaX >> 8) * (deltaX >> 8) + (deltaY >> 8) * (deltaY >> 8));
                                                            } catch (Throwable ex) {
                                                                break velocity;
                                                            }
                                                            if (length > 0) {
                                                                shotVelX = deltaX * 18 / length;
                                                                shotVelY = deltaY * 18 / length;
                                                            }
                                                        }
                                                        cursorSprite.posX = startX;
                                                        cursorSprite.posY = startY;
                                                        attacking = true;
                                                        shotsLeft--;
                                                        // The effect list restarts at zero for this shot's
                                                        // trail.
                                                        effectCount = 0;
                                                    }
                                                    // Each tick of flight drops a trail effect at the
                                                    // current point and then advances the shot sprite.
                                                    if (cursorSlot >= 0) {
                                                        addActor(121, 16, cursorSprite.posX, cursorSprite.posY, 23);
                                                        cursorSprite.posX += shotVelX;
                                                        cursorSprite.posY += shotVelY;
                                                        // A shot that leaves the map before any impact is
                                                        // recorded lands at a point clamped inside it, so
                                                        // the impact text fits on screen.
                                                        if (floatY < 0 && (cursorSprite.posX <= 0 || cursorSprite.posY <= 0
                                                                || cursorSprite.posX >= worldWidth << 8 || cursorSprite.posY >= worldHeight << 8)) {
                                                            // Half the width of text 4, in fixed point. For
                                                            // example, with a 320-pixel map and 20 pixels of
                                                            // half-width, a shot leaving on the right lands at
                                                            // (314 << 8) − 5120 = 75264, which is 294 px.
                                                            int halfText = auxTileSet.getTextWidth(getResource(4)) / 2 << 8;
                                                            isFloating = false;
                                                            floatX = cursorSprite.posX;
                                                            floatY = cursorSprite.posY;
                                                            if (floatX <= 0) {
                                                                floatX = halfText + 1280;
                                                            } else if (floatX >= worldWidth << 8) {
                                                                floatX = (worldWidth - 6 << 8) - halfText;
                                                            }
                                                            if (floatY <= 0) {
                                                                floatY = 3584;
                                                            } else if (floatY >= worldHeight << 8) {
                                                                floatY = worldHeight - 19 << 8;
                                                            }
                                                            byte terrain;
                                                            // Terrain classes 4, 5, 6, 7 and 10 get no crater;
                                                            // any other terrain gets a type-15 crater sprite in
                                                            // animation state 1.
                                                            if ((terrain = getHighNibble(tileIndex(floatX, floatY))) != 4 && terrain != 5
                                                                    && terrain != 6 && terrain != 7 && terrain != 10) {
                                                                GameUnit crater;
                                                                (crater = createStaticSprite(2, 15, 0, floatX >> 8, floatY >> 8, -1)).priority = 1;
                                                                updateGridCell(crater, null, true);
                                                            }
                                                            // floatTimer counts down by frame time, and the
                                                            // -1000 in actionParams marks the shot as landed for
                                                            // the completion test below.
                                                            floatTimer = 1000;
                                                            playSound(3);
                                                            actionParams[index] = -1000;
                                                            actionEffects[index] = null;
                                                            targetUnit = null;
                                                            cursorSlot = -1;
                                                        }
                                                        // The camera follows the shot while cameraOnShot is
                                                        // set, unless a computer shot is already framed
                                                        // within 19200. It keeps easing while outside that
                                                        // bound.
                                                        if (cameraOnShot && (!cameraCentered || isPlayerTurn || !isInView(19200))) {
                                                            centerOnUnit(cursorSprite);
                                                            pauseTimer = 5;
                                                            fireHeld = !isInView(19200);
                                                        }
                                                    }
                                                    // The shot has landed once it has passed the aim
                                                    // point on either axis, or is within 14 pixels
                                                    // (3584) of it on both axes.
                                                    if (!shotLanded && (startX < cursorSprite.posX && argX < cursorSprite.posX
                                                            || startX > cursorSprite.posX && argX > cursorSprite.posX
                                                            || startY < cursorSprite.posY && argY < cursorSprite.posY
                                                            || startY > cursorSprite.posY && argY > cursorSprite.posY
                                                            || (argX - cursorSprite.posX >= 0 ? argX - cursorSprite.posX : -(argX - cursorSprite.posX))
                                                            < 3584
                                                            && (argY - cursorSprite.posY >= 0 ? argY - cursorSprite.posY : -(argY - cursorSprite.posY))
                                                            < 3584)) {
                                                        shotLanded = true;
                                                        // With no target unit, an explosion effect is
                                                        // spawned at the aim point, and an impact with a
                                                        // crater is recorded if none was recorded yet.
                                                        if (targetUnit == null) {
                                                            GameUnit explosion = addActor(63, 3, argX, argY, 23);
                                                            actionEffects[index] = explosion;
                                                            if (cursorSlot >= 0 && floatY < 0) {
                                                                isFloating = true;
                                                                floatX = argX;
                                                                floatY = argY;
                                                                byte terrain;
                                                                if ((terrain = getHighNibble(tileIndex(floatX, floatY))) != 4
                                                                        && terrain != 5 && terrain != 6 && terrain != 7
                                                                        && terrain != 10) {
                                                                    GameUnit crater;
                                                                    (crater = createStaticSprite(2, 15, 0, floatX >> 8, floatY >> 8, -1)).priority = 1;
                                                                    updateGridCell(crater, null, true);
                                                                }
                                                                floatTimer = 1000;
                                                                playSound(3);
                                                            }
                                                            actionParams[index] = -1000;
                                                            cursorSlot = -1;
                                                        } else {
                                                            GameUnit hit = targetUnit;
                                                            int hitX = argX;
                                                            int hitY = argY;
                                                            int range = approxDistance(hitX, hitY, hit.posX, hit.posY);
                                                            int damage = hit.computeDamage(sprite.getPower(hit), sprite.posX, sprite.posY, hitX,
                                                                    hitY, index);
                                                            if (hit.kind == 14 && hit.hasAmmo()) {
                                                                hit.attributes[34] = -1;
                                                            }
                                                            hit.takeDamage(range, damage, -1, 0, 0);
                                                            actionParams[index] = -1000;
                                                            cursorSlot = -1;
                                                            floatTimer = -1;
                                                            actionEffects[index] = null;
                                                            if (targetUnit != null && targetUnit.isLeader()) {
                                                                targetUnit.tryRetreat(sprite.facingTo(argX, argY));
                                                            }
                                                            // A target that survives gets a hit effect; for type
                                                            // 16 targets it is placed on the unit rather than at
                                                            // the aim point.
                                                            if (hit.getHealth() > 0) {
                                                                if (hit.kind == 16) {
                                                                    hitX = hit.posX;
                                                                    hitY = hit.posY;
                                                                }
                                                                activeUnit2 = addActor(63, 1, hitX, hitY, 23);
                                                            }
                                                        }
                                                        cameraCentered = true;
                                                    }
                                                    // The shot stays queued while its effect plays,
                                                    // before it has landed, while a target with flag 64
                                                    // or 32 still has an effect running, or while
                                                    // cursorSlot is above 0.
                                                    if (actionEffects[index] != null && !actionEffects[index].isAnimFinished()
                                                            || actionParams[index] != -1000
                                                            || (actionEffects[index] != null || targetUnit != null)
                                                            && (actionEffects[index] == null || !actionEffects[index].isAnimFinished())
                                                            && (targetUnit == null || targetUnit.hasFlag(64) || targetUnit.hasFlag(32))
                                                            || cursorSlot > 0) {
                                                        break actionDone;
                                                    }
                                                    // Clears the shooter's flags in the order launch set
                                                    // them, then hands the turn on; a human player
                                                    // returns to walking mode.
                                                    sprite.removeFlags(128);
                                                    compactEvents(index);
                                                    sprite.removeFlags(8);
                                                    sprite.removeFlags(256);
                                                    if (isPlayerTurn) {
                                                        setViewMode(2);
                                                    }
                                                    turnOver = !updateAfterAction();
                                                    break actionDone;
                                                }
                                            // Type 5 is an air strike around argX, argY.
                                            case 5:
                                                {
                                                    // On its first tick the camera moves to the strike
                                                    // point.
                                                    if (actionTicks[index] == 1) {
                                                        setViewTarget(argX, argY, false, phase == 110);
                                                    }
                                                    // The first bomb waits until the point is on screen
                                                    // (margin 25); after that, bombs are at least
                                                    // activeSequence[1] ticks apart.
                                                    if (lastBombTick <= 0L && !isOnScreen(argX, argY, 25)
                                                            || frameCounter - lastBombTick < activeSequence[1]) {
                                                        break actionDone;
                                                    }
                                                    int[] bombAttrs;
                                                    (bombAttrs = new int[5])[1] = activeSequence[2];
                                                    bombAttrs[2] = 0;
                                                    bombAttrs[3] = 0;
                                                    int spread;
                                                    // spread is half of activeSequence[3] and
                                                    // halfSpread half of that. With 40: spread 20,
                                                    // halfSpread 10, so a bomb lands at a random offset
                                                    // in x and y, then is pushed 10 px left or right by
                                                    // bit 0 of frameIndex and up or down by bit 1.
                                                    int halfSpread = (spread = activeSequence[3] >> 1) >> 1;
                                                    int bombX = (argX >> 8) + nextRandom(0, spread) - halfSpread;
                                                    int bombY = (argY >> 8) + nextRandom(0, spread) - halfSpread;
                                                    int shiftedX = bombX + ((frameIndex & 1) == 0 ? halfSpread : -halfSpread);
                                                    int shiftY = (frameIndex & 2) == 0 ? halfSpread : -halfSpread;
                                                    GameUnit bomb;
                                                    (bomb = new GameUnit(16, bombAttrs, 48, shiftedX, bombY + shiftY, 12000))
                                                            .initSlots(actorTemplates[activeSequence[2]][4]);
                                                    bomb.priority = 7;
                                                    if (activeSequence[2] == 36) {
                                                        bomb.attributes[6] = 6;
                                                    }
                                                    Object owner = null;
                                                    addUnit(bomb, (byte) 6);
                                                    frameIndex--;
                                                    lastBombTick = frameCounter;
                                                    // After the last bomb, the strike finishes and a
                                                    // type-12 action is queued to wait for the special
                                                    // to end.
                                                    if (frameIndex <= 0) {
                                                        compactEvents(index);
                                                        queueEvent(12, null, 0, 0, 1, 0);
                                                    }
                                                    break actionDone;
                                                }
                                            // Type 6 sets the stored aim, makes the sprite active
                                            // and activates it, finishing immediately.
                                            case 6:
                                                aimAngleFixed = argX;
                                                aimAngle = argX >> 8;
                                                selectUnit(sprite);
                                                compactEvents(index);
                                                selectedUnit.moveTowardTarget();
                                                break actionDone;
                                            // Type 8 starts a special weapon. If the cursor is
                                            // already in mode 6, the special fires at the cursor
                                            // and finishes.
                                            case 8:
                                                switch (controlMode) {
                                                    case 6:
                                                        finished = true;
                                                        fireSpecial(activeSlot, selectedWeapon, cursorActor.posX, cursorActor.posY);
                                                        compactEvents(index);
                                                        triggerEvent(519);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Otherwise the weapon is read from the action and
                                                // the cursor is placed at the target in mode 6, so
                                                // the special fires on a later tick.
                                                if (controlMode != 6 && controlMode != 5 && controlMode != 7) {
                                                    selectedWeapon = actionParams[index];
                                                    if (isPlayerTurn && !compact) {
                                                        // Human use outside drop mode is counted at 16 +
                                                        // campaign + weapon × 2. For example, campaign 1 and
                                                        // weapon 2 give index 21.
                                                        saveData[16 + campaignIndex + (selectedWeapon << 1)]++;
                                                    }
                                                    specialsUsed[activeSlot]++;
                                                    setCameraPos(argX, argY);
                                                    playSound(-2);
                                                    setViewMode(6);
                                                    autoPlay = true;
                                                }
                                                break actionDone;
                                            // Type 10 puts the sprite into carrier object
                                            // actionParams[index]: the two are linked both ways,
                                            // and the sprite is placed at the frame offset of the
                                            // carrier's sheet.
                                            case 10:
                                                {
                                                    GameUnit carrier = objects[actionParams[index]];
                                                    sprite.escort = carrier;
                                                    carrier.escort = sprite;
                                                    sprite.retreating = true;
                                                    sprite.stateChanged = true;
                                                    clearBlockedFlag(tileIndex(sprite.posX, sprite.posY));
                                                    sprite.posX = carrier.posX + (sprites[carrier.typeId].measureMinX(carrier.attributes[3]) << 8);
                                                    sprite.posY = carrier.posY + (sprites[carrier.typeId].measureMinY(carrier.attributes[3]) << 8);
                                                    sprite.boundsValid = false;
                                                    // Entering a carrier costs one move.
                                                    heroKills++;
                                                    break actionFinished;
                                                }
                                            // Type 11 takes the sprite out of its carrier onto
                                            // tile (argX, argY). For example, column 5 and row 3
                                            // give x = 88 px (22528) and y = 28 px (7168).
                                            case 11:
                                                sprite.posX = (argX << 4) + 8 << 8;
                                                sprite.posY = (argY << 3) + 4 << 8;
                                                sprite.boundsValid = false;
                                                tileFlags[tileIndex(sprite.posX, sprite.posY)] |= 4;
                                                sprite.retreating = false;
                                                sprite.stateChanged = true;
                                                // The carrier's link is cleared through
                                                // sprite.linked before that reference is dropped, so
                                                // the order of these two lines matters.
                                                sprite.escort.escort = null;
                                                sprite.escort = null;
                                                sprite.takeDamage(0, actionParams[index], -1, 1, 0);
                                                if (sprite == selectedUnit) {
                                                    heroKills++;
                                                }
                                                break actionFinished;
                                            // Type 12 waits for the running special to finish. It
                                            // then ends the turn, unless isDragging was set.
                                            case 12:
                                                if (specialFinished()) {
                                                    compactEvents(index);
                                                    autoPlay = false;
                                                    setViewMode(2);
                                                    if (!isDragging) {
                                                        attacking = true;
                                                        turnOver = !updateAfterAction();
                                                    }
                                                    isDragging = false;
                                                }
                                                break actionDone;
                                            default:
                                                break actionDone;
                                        }
                                        // step the sprite towards its destination
                                        if (sprite.hasFlag(16)) {
                                            sprite.addFlags(128);
                                        }
                                        // Offsets from the destination in whole pixels; the sprite
                                        // moves against them.
                                        int offsetX = sprite.posX - argX >> 8;
                                        int offsetY = sprite.posY - argY >> 8;
                                        int speed = actionParams[index];
                                        // On the first tick the starting tile is recorded for
                                        // arrival and trigger tests, and redrawn.
                                        if (!sprite.hasFlag(16)) {
                                            lastTileIndex = tileIndex(sprite.posX, sprite.posY);
                                            clearBlockedFlag(tileIndex(sprite.posX, sprite.posY));
                                            sprite.addFlags(16);
                                        }
                                        int remaining;
                                        // If isqrt throws, remaining becomes 0 and the sprite is
                                        // not moved this tick.
                                        try {
                                            remaining = approxSqrt(offsetX * offsetX + offsetY * offsetY);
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
                                            sprite.boundsValid = false;
                                            sprite.posX -= (offsetX << 8) * speed / remaining;
                                            sprite.posY -= (offsetY << 8) * speed / remaining;
                                        }
                                        int newOffsetX = sprite.posX - argX >> 8;
                                        int newOffsetY = sprite.posY - argY >> 8;
                                        // A tile counts as reached for a human when an offset
                                        // changes sign or both reach 0. For the computer, it is
                                        // reached when x is within 6 px of a tile centre and the
                                        // tile index has changed.
                                        if (isPlayerTurn && (!sameSign(offsetX, newOffsetX) || !sameSign(offsetY, newOffsetY)
                                                || newOffsetX == 0 && newOffsetY == 0) || !isPlayerTurn
                                                && ((sprite.posX >> 8) % 16 - 8 >= 0 ? (sprite.posX >> 8) % 16 - 8
                                                : -((sprite.posX >> 8) % 16 - 8)) < 6 && ((sprite.posY >> 8) % 8 - 4 >= 0
                                                ? (sprite.posY >> 8) % 8 - 4 : -((sprite.posY >> 8) % 8 - 4)) < 6
                                                && lastTileIndex != tileIndex(sprite.posX, sprite.posY)) {
                                            // The cost of the destination tile's terrain class is
                                            // charged to heroKills. A human move more than 3000
                                            // after the last one calls onMove; a quicker one plays
                                            // a sound for units that report hasBonus.
                                            if (humanControl && selectedUnit == sprite) {
                                                heroKills += frameMap[(tileFlags[tileIndex(argX, argY)] & 0xff) >> 4];
                                                if (isPlayerTurn) {
                                                    if (lastSpawnTime != 0L && currentTime - lastSpawnTime <= 3000L) {
                                                        if (selectedUnit.isLeader()) {
                                                            playSound(-2);
                                                        }
                                                    } else {
                                                        selectedUnit.cancelCharge();
                                                    }
                                                    lastSpawnTime = currentTime;
                                                }
                                            }
                                            // The step runs from the centre of the previous tile
                                            // to the centre of the current one. For example, with
                                            // 20 tiles per row, tile 45 gives column 5 and row 2,
                                            // which is (88, 20) in pixels.
                                            GameUnit mover = selectedUnit;
                                            int previousTile = lastTileIndex;
                                            int currentTile = tileIndex(sprite.posX, sprite.posY);
                                            int fromTile = previousTile;
                                            GameUnit triggerer = mover;
                                            int fromX = (fromTile % mapWidth << 4) + 8;
                                            int fromY = (fromTile / mapWidth << 3) + 4;
                                            int toX = (currentTile % mapWidth << 4) + 8;
                                            int toY = (currentTile / mapWidth << 3) + 4;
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
                                                            triggerer.updatePriority();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            lastTileIndex = tileIndex(sprite.posX, sprite.posY);
                                            // After every computer step the target is chosen
                                            // again, so a closer attack target can take over
                                            // during the walk.
                                            if (!isPlayerTurn && !compact) {
                                                selectTarget(pickWeakestTarget(pathValidator));
                                            }
                                            GameUnit walker = sprite;
                                            // An active hazard within its trigger radius of the
                                            // walker sets flag 4 and clears flag 3. If the walker
                                            // is alive, the hazard moves onto it, spawns effect
                                            // 158 and records -(walker.attrs[3]) − 1 in attrs[6].
                                            for (int h = 0; h < squadSize; h++) {
                                                GameUnit hazard;
                                                if ((hazard = spriteSlots[findUnitIndex(iconTable[h][2])]).hasAmmo()
                                                        && approxDistance(hazard.posX, hazard.posY, walker.posX, walker.posY) < hazard.getRangeLimit()) {
                                                    hazard.removeFlags(3);
                                                    hazard.addFlags(4);
                                                    if (walker.hasAmmo()) {
                                                        hazard.addFlags(1024);
                                                        hazard.priority = 7;
                                                        hazard.posX = walker.posX;
                                                        hazard.posY = walker.posY;
                                                        hazard.attributes[3] = 5 + walker.useItem(h);
                                                        addActor(158, hazard.attributes[3], hazard.posX, hazard.posY, 23);
                                                        hazard.attributes[6] = -walker.attributes[3] - 1;
                                                    }
                                                    hazard.attributes[11] = 0;
                                                }
                                            }
                                            // A computer unit whose type has auto-fire stops
                                            // walking as soon as it can hit its target. The whole
                                            // queue is emptied and the sprite marked as standing.
                                            if (!aiUsesCover && !compact && !isPlayerTurn && hiddenFlags[sprite.attributes[3]] != 0
                                                    && pathValidator.attributes[4] != 3 && isWithinRange(pathValidator, pathGoal) && pathValidator.isReachable(pathGoal)) {
                                                actionTail = 0;
                                                actionHead = 0;
                                                sprite.removeFlags(16);
                                                tileFlags[tileIndex(sprite.posX, sprite.posY)] |= 4;
                                                fogEnabled = false;
                                                // This break leaves the stepping loop itself, so the
                                                // end-of-queue turn checks below are skipped this
                                                // frame.
                                                break;
                                            }
                                        }
                                        scrollToUnit(sprite);
                                        // The same midpoint centring as at the start of AI
                                        // planning, applied as the computer unit walks.
                                        if (!compact && !isPlayerTurn && pathGoal != null && (selectedUnit.posX - pathGoal.posX >= 0
                                                ? selectedUnit.posX - pathGoal.posX : -(selectedUnit.posX - pathGoal.posX)) < 28416
                                                && (selectedUnit.posY - pathGoal.posY >= 0 ? selectedUnit.posY - pathGoal.posY
                                                : -(selectedUnit.posY - pathGoal.posY)) < 28416
                                                && !cameraCentered) {
                                            int midX = selectedUnit.posX + (pathGoal.posX - selectedUnit.posX >> 1);
                                            int midY = selectedUnit.posY + (pathGoal.posY - selectedUnit.posY >> 1);
                                            int anchorX = midX;
                                            setViewTarget(midX, midY, true, false);
                                            cameraCentered = true;
                                        }
                                        // When either offset crosses zero or both reach zero, the
                                        // sprite snaps to the destination and the move finishes.
                                        if (!sameSign(offsetX, newOffsetX) && offsetX != 0 && newOffsetX != 0
                                                || !sameSign(offsetY, newOffsetY) && offsetY != 0 && newOffsetY != 0
                                                || newOffsetX == 0 && newOffsetY == 0) {
                                            sprite.posX = argX;
                                            sprite.posY = argY;
                                            compactEvents(index);
                                            // In drop mode, a sprite that left through the top
                                            // re-enters 24 px below the map and is moved back to 4
                                            // px above its bottom edge.
                                            if (compact && sprite.posY < 0) {
                                                sprite.posY = worldHeight + 24 << 8;
                                                queueEvent(3, sprite, sprite.posX, worldHeight - 4 << 8, 0, sprite.attributes[12]);
                                            }
                                            // A computer move that ended with the queue empty and
                                            // a cover point chosen sends the unit on into the
                                            // cover object.
                                            if (!isPlayerTurn && aiCoverX >= 0 && actionHead == actionTail && actionResult == 1) {
                                                pathValidator.tryCapture(aiCoverX, aiCoverY);
                                            }
                                            sprite.removeFlags(16);
                                            if (sprite.hasAmmo()) {
                                                tileFlags[tileIndex(sprite.posX, sprite.posY)] |= 4;
                                            }
                                        }
                                        break actionDone;
                                    }
                                    // Reached only by breaking actionFinished.
                                    compactEvents(index);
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
                        fogEnabled = false;
                        // When this frame emptied the queue, a human unit out of moves and shots
                        // ends its turn, and a computer in drop mode with no unit search pending
                        // moves to the next unit.
                        if (ranAny != 0 && actionHead == actionTail) {
                            if (selectedUnit != null && selectedUnit.attributes[7] - heroKills <= 0 && isPlayerTurn && !introDone
                                    && shotsLeft <= 0) {
                                turnOver = !updateAfterAction();
                            } else if (compact && !isPlayerTurn && !needUnitSelection) {
                                turnOver = !tryEndTurn();
                            }
                        }
                        break;
                    }
                    // The empty box is reset before redraws so that gameState 4 repaints only
                    // what changed this frame.
                    dirtyMinX = 1000;
                    dirtyMaxX = -1000;
                    dirtyMinY = 1000;
                    dirtyMaxY = -1000;
                    bulletCount = 0;
                    // One pass over all sprites: type 0 sprites are cleared from their slot and
                    // list entry and counted; the others redraw when needed.
                    for (int s = 0; s < spriteCount; s++) {
                        GameUnit entry;
                        if ((entry = allSprites[s]) != cursorActor && entry != null) {
                            if (entry.kind == 0) {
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
                            if (entry.kind == 14) {
                                for (int partIndex = 0; partIndex < 2; partIndex++) {
                                    GameUnit part;
                                    if ((part = entry.getSlotUnit(partIndex)) != null && part.stateChanged) {
                                        entry.stateChanged = true;
                                        break;
                                    }
                                }
                            }
                            // Redraws happen for dirty sprites, for state bit 0x200000, for type
                            // 10 while the computer plays, for type 16 with flag 1088, and for
                            // type 14 with attrs[34] above 0 or flag 1112. Redrawn vehicles are
                            // also listed.
                            if (entry.stateChanged || (entry.flags & 0x200000) != 0 || entry.kind == 10 && !humanControl
                                    || entry.kind == 16 && entry.hasFlag(1088)
                                    || entry.kind == 14 && (entry.attributes[34] > 0 || entry.hasFlag(1112))) {
                                if (entry.kind == 14) {
                                    bullets[bulletCount++] = entry;
                                }
                                entry.update();
                            }
                        }
                    }
                    // If no sprite widened the box, the width passed here is -1999.
                    if (gameState == 4) {
                        drawTileRegion(dirtyMinX, dirtyMinY, dirtyMaxX - dirtyMinX + 1, dirtyMaxY - dirtyMinY + 1);
                    }
                    updateActors();
                    for (int s = 0; s < GameUnit.pendingCount; s++) {
                        GameUnit.pendingUnits[s].advanceFrame();
                    }
                    // Cursor upkeep is skipped while cursor state bit 0x40000 or 0x80000 is set,
                    // and when the turn is over.
                    if ((cursorActor.flags & 0x40000) == 0 && (cursorActor.flags & 0x80000) == 0 && !turnOver) {
                        if (controlMode == 1 && isPlayerTurn) {
                            scrollToUnit(selectedUnit);
                        } else if (actionTail == actionHead) {
                            cursorActor.advanceFrame();
                            if (controlMode == 0 || controlMode == 4) {
                                centerOnUnit(GameUnit.focusTarget);
                            }
                            GameUnit.attackTarget = -1;
                            // Outside walk and aim modes, the first vehicle or type-16 object with
                            // attrs[1] == 7 lying within 16 px horizontally and 8 px vertically of
                            // the cursor is highlighted, unless it has flag 4100.
                            if (controlMode != 1 && controlMode != 2) {
                                for (int o = 0; o < objectCount; o++) {
                                    GameUnit object;
                                    if (((object = objects[o]).kind == 14 || object.kind == 16 && object.attributes[1] == 7)
                                            && !object.hasFlag(4100)) {
                                        GameUnit cursorSprite = cursorActor;
                                        GameUnit candidate = object;
                                        GameUnit pointer = cursorSprite;
                                        if (((cursorSprite.posX - candidate.posX >= 0 ? pointer.posX - candidate.posX
                                                : -(pointer.posX - candidate.posX))
                                                < 4096 && (pointer.posY - candidate.posY >= 0 ? pointer.posY - candidate.posY
                                                : -(pointer.posY - candidate.posY)) < 2048
                                                ? 1 : 0) != 0) {
                                            GameUnit.attackTarget = o;
                                            break;
                                        }
                                    }
                                }
                            }
                            showUnitInfo = false;
                            if (controlMode == 0 || controlMode == 4) {
                                // In special mode, weapons 1 and 4 show icon 3 only on tiles that
                                // are not blocked and have a non-zero move cost, and icon 1
                                // elsewhere; other weapons always show icon 3.
                                if (controlMode == 4) {
                                    int tile = tileIndex(cursorActor.posX, cursorActor.posY);
                                    cursorActor.setAnimation(selectedWeapon != 4 && selectedWeapon != 1
                                            || !isBlocked(tile) && frameMap[(tileFlags[tile] & 0xff) >> 4] > 0 ? 3 : 1);
                                } else {
                                    cursorActor.setAnimation(0);
                                }
                                if (GameUnit.attackTarget >= 0) {
                                    showUnitInfo = true;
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
                    if (!isPlayerTurn) {
                        aiController.typeId = 49;
                        aiController.setAnimationOrStep(0);
                    }
                    if (floatTimer >= 0) {
                        floatTimer -= frameDelta;
                    }
                    countdown--;
                    if (bannerTimer >= 0) {
                        bannerTimer -= frameDelta;
                    }
                    int slideTarget;
                    // The special bar appears when the human has enough points for readyThreshold and
                    // a shot to spare, without having fired. On its first appearance, event 518
                    // runs and the bar is refreshed.
                    if (!attacking && dirtyFlags2[activeSlot] >= readyThreshold && isPlayerTurn
                            && (shotsLeft > 0 && selectedUnit.isLeader() || shotsLeft > 1) && controlMode != 4) {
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
                    // The bar moves 12 × frameDelta towards its target and stops exactly on it.
                    // For example, with 50 per frame, going from -4096 to 256 takes 8 frames.
                    if ((slideFixed = slideTarget << 8) != specialSlide) {
                        int step = 12 * frameDelta;
                        if (specialSlide > slideFixed) {
                            if ((specialSlide -= step) <= slideFixed) {
                                specialSlide = slideFixed;
                                // Reaching a lower position closes the menu flag, unless it is
                                // open and the points still cover the cost.
                                if (dirtyFlags2[activeSlot] < readyThreshold || !specialMenuOpen) {
                                    specialMenuOpen = false;
                                }
                            }
                        } else if ((specialSlide += step) > slideFixed) {
                            specialSlide = slideFixed;
                        }
                    }
                    sumTeamHp();
                    updateAudio();
                    // A pending state other than -1 replaces phase here, after all of this
                    // frame's gameplay work.
                    if (nextGameState != -1) {
                        phase = nextGameState;
                        nextGameState = -1;
                    }
                    // A queued alert plays sound 17 only if the volume is above 0, and the flag
                    // stays set until it can play.
                    if (playAlert && inputDelay > 0) {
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
                if (currentCommand != 60 && currentCommand != 48 && currentCommand != 7 && currentCommand != 54 && currentCommand != 55 && currentCommand != 55
                        && (currentCommand != 21 || dialogChoice != -1)) {
                    if ((keysPressed & 0x814020) != 0) {
                        // After a win, choice 2 goes to screen 18 when a bonus was unlocked, or
                        // otherwise to screen 31 with a return to screen 24 (drop mode) or 12.
                        if (levelWon) {
                            if (difficulty == 2) {
                                if (bonusUnlocked) {
                                    bonusUnlocked = false;
                                    setState(18);
                                    return;
                                }
                                setState(31);
                                returnScreen = compact ? 24 : 12;
                                return;
                            }
                            setState(31);
                            // If the won level is the furthest reached in a campaign other than 3,
                            // and advancing would pass that campaign's level count, the player
                            // goes to screen 26 when returning to 12, and to screen 11 otherwise.
                            if (campaignIndex != 3
                                    && levelIndex == campaignFirstLevel[campaignIndex] + campaignProgress[campaignIndex] - 1
                                    && campaignProgress[campaignIndex] + 1 > campaignLevelCounts[campaignIndex]) {
                                if (returnScreen == 12) {
                                    setState(26);
                                    return;
                                }
                                setState(11);
                                return;
                            }
                            // Otherwise the next level is the furthest unlocked one in the
                            // campaign, and statistic 5 is raised by one, up to one below its
                            // limit.
                            nextLevel = campaignFirstLevel[campaignIndex] + campaignProgress[campaignIndex] - 1;
                            if (menuCursor[5] < getItemCount(5) - 1) {
                                menuCursor[5]++;
                            }
                            returnScreen = 24;
                            return;
                        }
                        // After a loss, the same level is replayed. A rating of 3 or more above
                        // the lowest difficulty shows dialog 49, any other case dialog 43, and
                        // statistic 6 is reset.
                        if (difficulty == 2) {
                            returnScreen = 12;
                        } else {
                            returnScreen = 24;
                        }
                        nextLevel = levelIndex;
                        if (levelRating >= 3 && vibrationMode > 0) {
                            setMenuItem(49, 37, 38);
                        } else {
                            setMenuItem(43, 16, 11);
                        }
                        menuCursor[6] = 0;
                    }
                    return;
                }
                return;
            default:
                break;
        }
        // When the camera is not easing, updateCamera runs alone; otherwise the camera is moved
        // one eased step towards cameraTargetX and cameraTargetY first.
        if (!fireHeld) {
            clampScroll();
        } else {
            int oldX = camera.posX;
            int oldY = camera.posY;
            if (cameraTargetX >= 0 && fireHeld) {
                // Step sizes come from the fixed-point gap between the target and the point 64
                // pixels (16384) inside the camera's position.
                int stepX = scaleDistance(cameraTargetX - (-camera.posX + 16384));
                int stepY = scaleDistance(cameraTargetY - (-camera.posY + 16384));
                // The offsets are the pixel gaps still to close. x closes towards
                // cameraOffsetTargetX and y towards 0, and neither may overshoot.
                cameraOffsetX = 64 - (camera.posX + cameraTargetX >> 8);
                cameraOffsetY = 64 - (camera.posY + cameraTargetY >> 8);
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
                camera.posX = -cameraTargetX + (64 - cameraOffsetX << 8);
                camera.posY = -cameraTargetY + (64 - cameraOffsetY << 8);
            }
            clampScroll();
            // Easing stops, and the target is cleared to -1, on the first frame the camera's
            // whole-pixel position does not change.
            if (!(fireHeld = fireHeld && (oldX >> 8 != camera.posX >> 8 || oldY >> 8 != camera.posY >> 8))) {
                cameraTargetX = -1;
            }
        }
        // The pause key, or the frame on which the idle countdown reaches 0, opens screen 6 when
        // isAutoModeActive allows.
        if (((keysPressed & 0x10000) != 0 || idleCountdown == 0) && isAutoModeActive()) {
            setState(6);
        }
    }

    /*
     * Runs a two-team, turn-based battle on a grid map and draws its status overlays. Each actor keeps
     * its numbers in its attrs array, and team totals are rebuilt from those arrays. After each
     * action, updateAfterAction refreshes HP and waits for isIdle to report that movement, markers,
     * popups and HP bars have settled. It then queues reaction messages and either lets the player
     * keep acting or calls tryEndTurn, which resets per-turn state, passes the turn to the other
     * controller slot and checks for a winner. Resources are read as little-endian int arrays through
     * the shared cursor readPos. All state is static, so the battle arrays must exist before these
     * methods run and are nulled again by releaseBattleData.
     */

    /**
     * Returns the first team whose controller is 0. If neither team is human-controlled, it still
     * returns 0.
     */
    private static int findHumanPlayer() {
        for (int team = 0; team < 2; team++) {
            if (hiddenFlags[team] == 0) {
                return team;
            }
        }
        return 0;
    }

    /**
     * Values 10 and above map to the same ids as 0–2. For example, 11 becomes 1 and yields 569;
     * anything else yields -1.
     */
    public static int getTypeTextId(int team) {
        switch (team >= 10 ? team - 10 : team) {
            case 0:
                return 539;
            case 1:
                return 569;
            case 2:
                return 599;
            default:
                return -1;
        }
    }

    // At most two points per turn, capped at six per team.
    public static void gainPower(int team) {
        // Power is granted only outside the tutorial, when controlMode is outside 4..8, and on a
        // player turn or in vibrationMode 3.
        if (powerGainedThisTurn < 2 && !tutorialActive && (controlMode < 4 || controlMode > 8) && (isPlayerTurn || vibrationMode == 3)) {
            dirtyFlags2[team]++;
            powerGainedThisTurn++;
            dirtyFlags |= 0x10;
            // The clamp runs after the per-turn count has been incremented, so a gain attempted at
            // 6 still uses up one of the two per-turn gains.
            if (dirtyFlags2[team] > 6) {
                dirtyFlags2[team] = 6;
            }
            return;
        }
    }

    /**
     * Makes the shown HP match the real HP with no animation: the team bars copy teamHp, and each
     * actor's attrs[33] snapshot copies attrs[8] while its popup timer attrs[34] is cleared.
     */
    private static void syncDisplayedHp() {
        System.arraycopy(teamHp, 0, shownTeamHp, 0, 2);
        for (int i1 = 0; i1 < unitCount; i1++) {
            units[i1].attributes[33] = units[i1].attributes[8];
            units[i1].attributes[34] = 0;
        }
    }

    /**
     * Only living actors count. attrs[3] is the team index, so it must be 0 or 1 or the array
     * write fails.
     */
    public static final void sumTeamHp() {
        for (int i = 0; i < 2; i++) {
            teamHp[i] = 0;
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i].hasAmmo()) {
                teamHp[units[i].attributes[3]] += units[i].attributes[8];
            }
        }
    }

    /**
     * Starts a 15-step popup for any actor whose timer is negative, or whose timer is 0 while
     * attrs[8] differs from its attrs[33] snapshot. hpChanging stays true while any popup timer is
     * nonzero.
     */
    public static final void updateHpChanges() {
        hpChanging = false;
        for (int i1 = 0; i1 < unitCount; i1++) {
            if (units[i1].attributes[34] < 0 || units[i1].attributes[34] == 0 && units[i1].attributes[8] != units[i1].attributes[33]) {
                units[i1].attributes[34] = 15;
                // Show the popup below the actor when there is no room above it.
                if (toScreenY(units[i1].posY) - 15 - 15 - viewOffsetY < 0) {
                    units[i1].addFlags(32768);
                } else {
                    units[i1].removeFlags(32768);
                }
            }
            if (units[i1].attributes[34] != 0) {
                hpChanging = true;
            }
        }
        // The team HP bar starts animating only after every popup has finished. It then gets a
        // timer of 130 and is marked dirty for the first team whose shown HP lags behind.
        countdown = -1;
        if (hpChanging) {
            return;
        }
        for (int i1 = 0; i1 < 2; i1++) {
            if (teamHp[i1] != shownTeamHp[i1]) {
                dirtyFlags |= i1 == 0 ? 2 : 4;
                countdown = 130;
                return;
            }
        }
    }

    /**
     * Counts the actors of team whose alive state equals alive, so passing false counts the dead;
     * actors with attrs[4] equal to 2 are never counted.
     */
    public static final int countUnits(int team, boolean alive) {
        int count = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].attributes[3] == team && units[i].hasAmmo() == alive && units[i].attributes[4] != 2) {
                count++;
            }
        }
        return count;
    }

    // Team of the surviving actors, -1 if more than one team is alive, -2 if none is.
    public static final int getSurvivingTeam() {
        int team = -2;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].hasAmmo()) {
                // For example, if the living actors belong to teams 0, 0 and 1, the loop returns
                // -1 at the third actor.
                if (team >= 0 && units[i].attributes[3] != team) {
                    return -1;
                }
                team = units[i].attributes[3];
            }
        }
        return team;
    }

    /**
     * Returns false while any of these hold: an actor is moving, a type-14 marker still has a
     * popup timer, a marker reports flag 1384, or an event is running and a type-16 object with
     * attrs[1] of 34 or more is still busy (attrs[1] 36 counts as busy only without flag 64).
     */
    private static boolean isIdle(boolean waitForFire) {
        if (activeUnit2 != null) {
            return false;
        }
        for (int i1 = 0; i1 < objectCount; i1++) {
            if (objects[i1].kind == 14 && objects[i1].attributes[34] > 0) {
                return false;
            }
            if (objects[i1].hasFlag(1384)) {
                return false;
            }
        }
        if (selectedWeapon != -1) {
            for (int i1 = 0; i1 < spriteCount; i1++) {
                if (allSprites[i1].kind == 16 && allSprites[i1].attributes[1] >= 34 && (allSprites[i1].attributes[1] != 36 || !allSprites[i1].hasFlag(64))) {
                    return false;
                }
            }
        }
        // Scripted turns skip the HP, popup and input checks.
        if (introDone) {
            return true;
        }
        // When waitForFire is true, the method also waits for fireHeld to clear.
        if (!hpChanging && countdown <= 0 && floatTimer < 0 && (!waitForFire || !fireHeld)) {
            return true;
        }
        return false;
    }

    /**
     * A scripted turn only needs to be idle. Otherwise the turn cannot end while speech is
     * showing, while the turn clock is in the 45000–48000 window, or during the first 3000 of a
     * computer turn unless this is the final stage.
     */
    private static boolean canEndTurn() {
        if (introDone) {
            return isIdle(true);
        }
        if (bannerTimer >= 0) {
            return false;
        }
        if (elapsedFrames >= 45000L && elapsedFrames <= 48000L) {
            return false;
        }
        if (!isPlayerTurn && elapsedFrames < 3000L && !compact) {
            return false;
        }
        return isIdle(true);
    }

    private static void sumChapterValues() {
        totalScore = 0;
        for (int stage = 0; stage < campaignLevelCounts[campaignIndex]; stage++) {
            // The shift binds looser than the addition, so each stage occupies 4 bytes from offset
            // 142; stage 3, for example, is read at 142 + 12 = 154.
            totalScore += readInt(saveData, 142 + (stage + campaignFirstLevel[campaignIndex] << 2));
        }
    }

    /**
     * Returns true only when the turn actually passed to the other team. The HP refresh and the
     * expiry of timed actors happen even when it returns false.
     */
    private static boolean tryEndTurn() {
        turnEnding = true;
        sumTeamHp();
        updateHpChanges();
        // An actor flagged 512 whose turnsLeft has reached 0 is deactivated before the end-of-turn
        // checks run.
        for (int i1 = 0; i1 < unitCount; i1++) {
            if (units[i1].hasFlag(512) && units[i1].chargeTicks == 0) {
                units[i1].setStance(false);
                unlinkUnit(units[i1]);
            }
        }
        if (actionHead == actionTail && canEndTurn()) {
            // Pending events block the turn change even after every idle check has passed.
            if (phase != 0) {
                return false;
            }
            powerGainedThisTurn = 0;
            activeUnit2 = null;
            if (!isPlayerTurn) {
                // At the end of a computer turn, the streak resets if the attack outcome differs
                // from the previous one. Otherwise it counts up and wraps at 4; for example, a
                // streak of 3 with the same outcome becomes 4 and then 0.
                if (streakCount > 0 && lastAttackMade != hasActed) {
                    streakCount = 0;
                } else if (++streakCount >= 4) {
                    streakCount = 0;
                }
                lastAttackMade = hasActed;
            }
            if (++activeSlot >= 2) {
                activeSlot = 0;
            }
            // isPlayerTurn still describes the team that is finishing its turn here; it is
            // recomputed further down.
            if (isPlayerTurn) {
                cursorActor.flags &= ~0x40000;
            } else {
                cursorActor.flags |= 0x40000;
                aiController.setAnimation(0);
            }
            elapsedFrames = 0L;
            for (int i1 = 0; i1 < unitCount; i1++) {
                // attrs[17] is refilled each turn from column 7 of the stats row for the unit type
                // attrs[1].
                units[i1].attributes[17] = unitStats[units[i1].attributes[1]][7];
                units[i1].chargeTicks--;
                units[i1].attributes[44]--;
                // attrs[43] is cleared only on the exact step where attrs[44] reaches 0. Later
                // decrements take attrs[44] negative without clearing it again.
                if (units[i1].attributes[44] == 0) {
                    units[i1].attributes[43] = 0;
                }
            }
            turnScore = 0;
            selectedUnit.removeFlags(16384);
            selectedUnit.removeFlags(8192);
            selectUnit(selectedUnit);
            currentUnit = -1;
            pathGoal = null;
            targetUnit = null;
            pathValidator = null;
            cameraCentered = false;
            frameIndex = 0;
            lastSpawnTime = 0L;
            selectedWeapon = -1;
            pendingAction2 = 0;
            introDone = false;
            timeWarningShown = false;
            finished = false;
            needUnitSelection = true;
            autoPlay = false;
            // isPlayerTurn is recomputed before startTurn so that startTurn and the later calls see
            // the side now moving.
            isPlayerTurn = hiddenFlags[activeSlot] == 0;
            actionHead = 0;
            actionTail = 0;
            dirtyFlags |= 1;
            startTurn();
            resetSelection();
            setViewMode(2);
            syncDisplayedHp();
            cycleToNextUnit();
            actionTypes = new int[50];
            int survivingTeam;
            // The battle ends when one team or no team remains. It counts as won only when the
            // surviving team is human-controlled, so a -2 result always ends as a loss.
            if ((survivingTeam = getSurvivingTeam()) >= 0 || survivingTeam == -2) {
                endBattle(survivingTeam != -2 && hiddenFlags[survivingTeam] == 0, survivingTeam);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when control stays with the current team or the turn has passed, and false
     * while the game is still busy or tryEndTurn declines.
     */
    public static final boolean updateAfterAction() {
        turnEnding = false;
        sumTeamHp();
        updateHpChanges();
        if (shotsLeft == 0) {
            shotsLeft = -1;
            // The shift applies to the whole sum, so the turn clock moves halfway toward 45000;
            // for example, 3000 becomes 24000.
            elapsedFrames = 45000L + elapsedFrames >> 1;
            if (vibrationMode != 0) {
                // Averages the actor's attrs[7] with turnScore, rounding up; for example, 5 and 2
                // give 4.
                turnScore = selectedUnit.attributes[7] + turnScore + 1 >> 1;
            }
            if (!isPlayerTurn) {
                setViewMode(2);
            }
        }
        // Nothing below runs until isIdle(false) reports that the game has settled, so callers
        // must keep calling this method every frame.
        if (!isIdle(false)) {
            return false;
        }
        // attacking is consumed whether or not any message is queued.
        if (attacking && !introDone) {
            if (!isPlayerTurn && !initialized) {
                if (hasActed) {
                    int i1 = 0;
                    checkObstacle(100, 609 + nextRandom(0, 4));
                    bannerTimer = 1500;
                }
            } else if (!initialized) {
                if (hasActed) {
                    checkObstacle(75, 600);
                    checkObstacle(30, 606);
                }
                if (bombCount > 1 && bombCount < 5) {
                    checkObstacle(90, 604);
                    checkObstacle(10, 606);
                }
                if (turnKills == 2 && turnCount > 0) {
                    checkObstacle(100, 607);
                }
                // saveData[10 + campaignIndex] is a per-chapter limit that turnKills is compared
                // against.
                if (hasActed && turnKills < saveData[10 + campaignIndex]) {
                    checkObstacle(70, 602);
                    checkObstacle(30, 603);
                }
                if (bombCount > 5) {
                    checkObstacle(90, 605);
                    checkObstacle(10, 606);
                }
            }
            attacking = false;
        } else {
            attacking = false;
        }
        int survivingTeam = getSurvivingTeam();
        // While the countdown is still positive and both teams are alive, the selected actor stops
        // acting and the turn stays open.
        if (shotsLeft > 0 && selectedUnit.hasAmmo() && survivingTeam == -1) {
            endingFlag = false;
            needUnitSelection = false;
            setViewMode(2);
            cycleToNextUnit();
            return true;
        }
        // survivingTeam must be exactly -1 here. The player keeps control while the selected actor
        // has moves left, unless autoplay is on or a scripted turn has finished its animations.
        if (selectedUnit.getMoveRange() > 0 && isPlayerTurn && survivingTeam < 0 && survivingTeam != -2 && !autoMode && selectedUnit.hasAmmo() && (!introDone || actionHead != actionTail)) {
            setViewMode(2);
            setViewTarget(selectedUnit.posX, selectedUnit.posY, false, false);
            return true;
        }
        return tryEndTurn();
    }

    /**
     * Draws the given frame of sheet 49 at (x, y) and places the text 5 pixels right of it and 1 pixel
     * up.
     */
    private static void drawLabel(int frame, int x, int y, String text) {
        playAnimation(49, frame, x, y, 0);
        auxTileSet.drawText(text, x + 5, y - 1, 6);
    }

    // Moves the shown team HP towards the real value and returns the bar length (0..45).
    private static int animateHpBar(int team) {
        int length;
        if (countdown > 0) {
            int step;
            // Each call moves the shown value by (2 × max) / 45, and it never overshoots the real
            // value; with a max of 450 the step is 20.
            if ((step = (maxTeamHp[team] << 1) / 45) == 0 && shownTeamHp[team] != teamHp[team]) {
                step = 1;
            }
            if (shownTeamHp[team] > teamHp[team]) {
                shownTeamHp[team] -= step;
                if (shownTeamHp[team] < teamHp[team]) {
                    shownTeamHp[team] = teamHp[team];
                }
            } else {
                shownTeamHp[team] += step;
                if (shownTeamHp[team] > teamHp[team]) {
                    shownTeamHp[team] = teamHp[team];
                }
            }
            // For example, 100 HP out of a 450 max gives a bar length of 10. maxTeamHp must not be
            // 0.
            length = shownTeamHp[team] * 45 / maxTeamHp[team];
        } else {
            length = shownTeamHp[team] * 45 / maxTeamHp[team];
        }
        // A team with any HP left always gets at least 1 pixel; 5 out of 450 rounds to 0 and is
        // shown as 1.
        if (length <= 0 && shownTeamHp[team] > 0) {
            return 1;
        }
        return length;
    }

    private static void drawHpChangePopups() {
        for (int i = 0; i < unitCount; i++) {
            GameUnit unit;
            if ((unit = units[i]).attributes[34] > 0) {
                // The text is the signed difference between current HP and the attrs[33] snapshot.
                // Gains get an explicit "+", while losses already carry a minus sign.
                String text = new StringBuffer().append("").append(unit.attributes[8] - unit.attributes[33]).toString();
                if (unit.attributes[8] - unit.attributes[33] > 0) {
                    text = new StringBuffer().append("+").append(text).toString();
                }
                int width = auxTileSet.getTextWidth(text.getBytes());
                int statusWidth;
                if (unit.attributes[39] > 0 && (statusWidth = activeBank.getTextWidth(getResource(unit.attributes[39]))) > width) {
                    width = statusWidth;
                }
                // Half the popup width, in map units of 256 per pixel; the width is taken from the
                // number or the attrs[39] status text, whichever is wider.
                int halfWidth = (width << 8) / 2;
                int shift = 0;
                // Keep the popup inside the map horizontally.
                if (unit.posX - halfWidth < 0) {
                    // Shifts the popup so its left edge lands at 1280 map units. On the right side
                    // it is shifted so the right edge stops 1536 units short of the map edge.
                    shift = -(unit.posX - halfWidth - 1280);
                }
                if (unit.posX + halfWidth >= worldWidth << 8) {
                    shift = (worldWidth << 8) - (unit.posX + halfWidth + 1536);
                }
                int screenX = toScreenX(unit.posX + shift);
                int direction = unit.hasFlag(32768) ? -1 : 1;
                // 15 * t / 15 is just t, so the offset is t - 30: at t = 15 the popup is 15 pixels
                // from the actor, and at t = 1 it is 29. Flag 32768 flips the direction to below
                // the actor.
                int screenY = toScreenY(unit.posY) + direction * (-30 + 15 * unit.attributes[34] / 15);
                auxTileSet.setCurrentSet(1);
                auxTileSet.drawText(text, screenX, screenY, 3);
                if (unit.attributes[39] > 0) {
                    activeBank.setCurrentSet(1);
                    activeBank.drawTextBytes(getResource(unit.attributes[39]), screenX, screenY + auxTileSet.getLineHeight(), 3);
                }
            }
        }
    }

    /**
     * Only team 0's points are drawn, as six 2 by 2 squares at x = 12, 15, … 27. Filled pips take
     * a color chosen by the current team and palette; the rest use the empty color.
     */
    private static void drawPowerPips(int i1, int i2, int i3) {
        int color;
        if (activeSlot == 0) {
            color = teamPalettes[0] == 0 ? 16711680 : 3179736;
        } else {
            color = 12632240;
        }
        for (int pip = 0; pip < 6; pip++) {
            graphics.setColor(pip >= dirtyFlags2[0] ? 3877904 : color);
            graphics.fillRect(12 + 3 * pip, 7, 2, 2);
        }
    }

    /**
     * On a player turn, a value below 9 makes the bar blink: style 2 on every fourth frame and 0
     * otherwise. The bar is also marked dirty so it keeps redrawing.
     */
    private static int getBarStyle(int length, int team) {
        if (length < 9 && isPlayerTurn) {
            dirtyFlags |= team == 0 ? 2 : 4;
            if ((frameCounter & 3) == 0) {
                return 2;
            }
            return 0;
        }
        if (teamPalettes[team] == 0) {
            return 0;
        }
        return 1;
    }

    // Draws arrows at the screen edge pointing to enemy actors that are out of view.
    private static void drawOffscreenMarkers() {
        if (!isPlayerTurn) {
            return;
        }
        for (int i1 = 0; i1 < unitCount; i1++) {
            // Only living enemies inside the map bounds that isOnScreen rejects with margin -30
            // get an arrow.
            if (units[i1].getOwner() != activeSlot && units[i1].hasAmmo() && !isOnScreen(units[i1].posX, units[i1].posY, -30) && units[i1].posX >= 0
                    && units[i1].posY >= 0 && units[i1].posX <= worldWidth << 8 && units[i1].posY <= worldHeight << 8) {
                sprites[53].setCurrentSet(teamPalettes[units[i1].attributes[3]]);
                int d1 = toScreenX(units[i1].posX);
                int screenY = toScreenY(units[i1].posY);
                int i2 = 0;
                int i3 = 0;
                int i4;
                int i5;
                // Gives a bobbing offset over each 8 frames of 0, 1, 2, 4, 3, 2, 1, 0, which
                // pushes the arrow inward from the edge.
                if ((i4 = frameCounter & 7) < 3) {
                    i5 = 0 + i4;
                } else {
                    i5 = 0 + (7 - i4);
                }
                int i6;
                // Clamps the arrow into the box x 8..120, y 20..132 and picks a direction frame
                // clockwise from the top: 1 top, 2 top-right, 3 right, 4 bottom-right, 5 bottom, 6
                // bottom-left, 7 left, 8 top-left.
                if (screenY < 20) {
                    if (d1 < 8) {
                        i6 = 8;
                        d1 = 8 + i5;
                        screenY = 20 + i5;
                    } else if (d1 <= 120) {
                        i6 = 1;
                        screenY = 20 + i5;
                    } else {
                        i6 = 2;
                        d1 = 120 - i5;
                        screenY = 20 + i5;
                    }
                } else if (screenY <= 132) {
                    if (d1 < 8) {
                        i6 = 7;
                        d1 = 8 + i5;
                    } else {
                        i6 = 3;
                        d1 = 120 - i5;
                    }
                } else if (d1 < 8) {
                    i6 = 6;
                    d1 = 8 + i5;
                    screenY = 132 - i5;
                } else if (d1 <= 120) {
                    i6 = 5;
                    screenY = 132 - i5;
                } else {
                    i6 = 4;
                    d1 = 120 - i5;
                    screenY = 132 - i5;
                }
                playAnimation(53, i6, d1, screenY, 0);
            }
        }
    }

    // Picks the reachable candidate with the lowest HP, nearest first on ties.
    private static int pickWeakestTarget(GameUnit attacker) {
        int best = -1;
        int bestDistance = 999999;
        int bestHp = 999999;
        for (int i = 0; i < aiTargetCount; i++) {
            int candidate = aiTargetIndices[i];
            int distance = approxDistance(attacker.posX, attacker.posY, units[candidate].posX, units[candidate].posY);
            int hp = units[candidate].attributes[8];
            // The HP and distance comparison only decides whether a candidate beats the current
            // best; the candidate must also pass canTarget and isInRange. The result is an index
            // into actors, or -1.
            if ((best < 0 || hp < bestHp || hp == bestHp && distance < bestDistance) && attacker.isValidTarget(units[candidate]) && attacker.isReachable(units[candidate])) {
                best = candidate;
                bestDistance = distance;
                bestHp = hp;
            }
        }
        return best;
    }

    /**
     * Returns the actors index of the first candidate that is in range, with no canTarget check,
     * or -1 when none is.
     */
    private static int pickFirstTarget(GameUnit attacker) {
        for (int i = 0; i < aiTargetCount; i++) {
            int candidate = aiTargetIndices[i];
            if (attacker.isReachable(units[candidate])) {
                return candidate;
            }
        }
        return -1;
    }

    /**
     * Ignored when slot is negative or while aiPriorityTarget holds a value of 0 or more.
     */
    private static void selectTarget(int slot) {
        if (slot >= 0 && aiPriorityTarget < 0) {
            aiTargetIndex = slot;
            pathGoal = units[slot];
            return;
        }
    }

    private static boolean isWithinRange(GameUnit attacker, GameUnit target) {
        if (attacker != null && target != null) {
            // Y is doubled on both sides, so vertical gaps weigh twice as much as horizontal ones.
            // The test is strict against column 3 of the attacker's stats row, and a missing actor
            // counts as in range.
            if (approxDistance(attacker.posX, attacker.posY << 1, target.posX, target.posY << 1) < unitStats[attacker.attributes[1]][3]) {
                return true;
            }
            return false;
        }
        return true;
    }

    static byte getHighNibble(int cell) {
        return (byte) (tileFlags[cell] >> 4 & 0xf);
    }

    static void setHighNibble(int cell, int value) {
        // Keeps the low four bits and stores only the low four bits of value; for example, 0x2A set
        // to 5 becomes 0x5A.
        tileFlags[cell] = (byte) (tileFlags[cell] & 0xf | (value & 0xf) << 4);
    }

    /**
     * Builds a list of every unlocked stage in chapters 0–2, storing each stage number with its
     * chapter in buffers of 50 entries, then enters one chosen by nextRandom.
     */
    private static void pickRandomStage() {
        int[] is = new int[50];
        int[] is1 = new int[50];
        int i1 = 0;
        for (int i2 = 0; i2 <= 2; i2++) {
            if (campaignCompleted[i2]) {
                for (int i3 = 0; i3 < campaignProgress[i2]; i3++) {
                    is[i1] = campaignFirstLevel[i2] + i3;
                    is1[i1++] = i2;
                }
            }
        }
        int pick = nextRandom(0, i1);
        levelIndex = is[pick];
        campaignIndex = is1[pick];
        enterStage();
    }

    private static void drawLoadingScreen(int total) {
        // A negative stateTick turns the loading screen off.
        if (stateTick < 0) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 140);
        graphics.fillRect(0, 0, 128, 140);
        auxTileSet.setCurrentSet(0);
        auxTileSet.drawText(new StringBuffer().append(new String(getResource(168))).append(new String(getResource(169))).toString(), 64, 111, 3);
        drawProgress(stateTick, total);
    }

    private static void releaseTempSprites() {
        // Sheets 131 to 146 are dropped only when spriteRefs shows no reference to them.
        for (int i1 = 131; i1 < 147; i1++) {
            if (spriteRefs[i1] == 0) {
                sprites[i1] = null;
            }
        }
        System.gc();
    }

    /**
     * Afterwards, every battle method that indexes these arrays fails until they are allocated
     * again.
     */
    private static void releaseBattleData() {
        units = null;
        allUnits = null;
        selectedUnit = null;
        actionTypes = null;
        actionSprites = null;
        actionEffects = null;
        actionX = null;
        actionY = null;
        actionTicks = null;
        actionFlags = null;
        actionParams = null;
        choiceIndex = null;
        hiddenFlags = null;
        pendingDamage = null;
        teamHp = null;
        shownTeamHp = null;
        maxTeamHp = null;
        dirtyFlags2 = null;
        specialsUsed = null;
        actorSlots = null;
        slotFlags = null;
    }

    /**
     * Resets readPos so every resource is parsed from its first byte.
     */
    private static Object loadArray(int entry, int depth) {
        byte[] data = readBytes(entry);
        readPos = 0;
        return readArray(data, depth, false);
    }

    // Reads a little-endian length; bit 0x100000 marks a nested array of the given depth.
    private static Object readArray(byte[] data, int depth, boolean asShorts) {
        int rawLength;
        // Each length is four little-endian bytes. For example, 03 00 10 00 gives 0x100003, which
        // means three nested children.
        int length = (rawLength = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16)
                + ((data[readPos++] & 0xff) << 24)) & ~0x100000;
        // The flag is ignored at depth 1, so leaf arrays always read their elements directly;
        // asShorts selects short arrays instead of int arrays.
        if (rawLength != length && depth > 1) {
            Object[] os;
            if (asShorts) {
                if (depth == 2) {
                    os = new short[length][];
                } else {
                    os = new short[length][][];
                }
            } else if (depth == 2) {
                os = new int[length][];
            } else {
                os = new int[length][][];
            }
            for (int i = 0; i < length; i++) {
                if (asShorts) {
                    if (depth == 2) {
                        ((short[][]) os)[i] = (short[]) readArray(data, depth - 1, asShorts);
                    } else {
                        ((short[][][]) os)[i] = (short[][]) readArray(data, depth - 1, asShorts);
                    }
                } else if (depth == 2) {
                    ((int[][]) os)[i] = (int[]) readArray(data, depth - 1, asShorts);
                } else {
                    ((int[][][]) os)[i] = (int[][]) readArray(data, depth - 1, asShorts);
                }
            }
            return os;
        }
        if (asShorts) {
            short[] ss = new short[length];
            for (int i = 0; i < length; i++) {
                // Short elements still use 4 bytes each, and only the low 16 bits are kept.
                ss[i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16)
                        + ((data[readPos++] & 0xff) << 24));
            }
            return ss;
        }
        int[] is = new int[length];
        for (int i = 0; i < length; i++) {
            is[i] = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16)
                    + ((data[readPos++] & 0xff) << 24);
        }
        return is;
    }

    private static void enterStage() {
        // Only the stage numbered campaignFirstLevel[3] counts as final, and inputHandled survives only
        // into that stage.
        compact = levelIndex == campaignFirstLevel[3];
        inputHandled = inputHandled && compact;
        sumChapterValues();
        unlinkUnit(cursorActor);
        setState(10);
        (new byte[1])[0] = 1;
        (new byte[1])[0] = 0;
    }

    /*
     * Builds a level in numbered steps and draws pre-measured centred text for a static, all-shared
     * game canvas. UpdateLevelLoading runs one step per call, chosen by stateTick; it never advances
     * stateTick itself. Step 0 clears the previous level. Steps 1 to 8 read tables, map layers and
     * the level script, then create actors and per-side turn state. Steps 9 to 33 load the animations
     * whose spriteRefs entries are set, and steps 34 to 36 build spatial lists, the back buffer and
     * text widths before play begins. Later steps rely on fields left by earlier ones, so the steps
     * must run in ascending order.
     */

    /**
     * Draws text textIndex at row y, centred on x = 64 by using the width stored in step 35; for a
     * width of 40 drawing starts at penX 44. The x and width arguments are not read.
     */
    private static void drawCenteredText(int x, int textIndex, int width, int y)
    {
        BitmapFont font = GameCanvas.sprites[0];
        // Masking reads the stored byte as unsigned, so widths from 128 to 255 still centre
        // correctly.
        int penX = 64 - (textWidths[textIndex] & 0xff) / 2;
        byte[] data = getResource(resourceIds[textIndex]);
        for (int i = 0; i < data.length; ++i) {
            // Byte 32 draws nothing and only advances by the width of frame 0.
            if (data[i] != 32) {
                // map the character to its glyph, then draw the glyph's frame
                int ch = font.charMap[data[i]] & 0xff;
                short glyph = font.framePartStart[ch];
                int frame = font.partGlyph[glyph] & 0xff;
                font.drawFrame(frame, penX + font.partOffsetX[glyph], y + font.partOffsetY[glyph], 0);
                // The pen advances by the frame width plus the glyph's x offset, matching the
                // spacing used when the width was measured.
                penX += font.glyphWidth[frame] + font.partOffsetX[glyph];
            } else {
                penX += font.glyphWidth[0];
            }
        }
    }

    /**
     * Each step does its share of the work, runs a garbage collection, then sleeps if needed so
     * the loading bar moves at a steady pace.
     */
    static void UpdateLevelLoading()
{
        long timestamp = System.currentTimeMillis();

        // Step 0 restarts the pacing total, so step n is aimed at finishing near (n + 1) * 114 ms
        // after loading began.
        if (stateTick == 0) {
            lastTickTime = 0;
        }

        switch (stateTick) {
            case 0: {
                if (difficulty == 1) {
                    difficulty = 0;
                    menuCursor[3] = 0;
                }

                // Slot 144 is unmarked and its font released here, and again in step 36, so no
                // font from the previous level survives the load.
                spriteRefs[144] = 0;
                if (sprites[144] != null) {
                    sprites[144].releaseData();
                    sprites[144] = null;
                }
                int oldState = stateTick;

                stateTick = 0;
                paintLoading();
                stateTick = oldState;

                // Dropping the cache arrays empties both the free list and the per-cell lists;
                // step 34 rebuilds what it needs.
                cacheScreens = null;
                nextLinks = null;
                cellHeads = null;
                freeHead = -1;

                releaseBattleData();

                cursorActor.flags = 0;
                cursorActor.setAnimation(0);

                fogEnabled = false;
                cameraTargetX = 0;
                cameraTargetY = 0;
                lastViewX = -1;
                aimAngle = 0;

                setViewMode(2);

                // Fresh unit and per-enemy arrays with fixed capacities (30 units, 60 in allUnits,
                // 50 per enemy table); script records beyond these sizes would overflow them.
                cursorSprite = new GameUnit(1, null, 121, 0, 0, 12000);
                blocks = new GameUnit[10];

                unitCount = 0;
                pickupCount = 0;
                units = new GameUnit[30];
                allUnits = new GameUnit[60];
                selectedUnit = null;
                currentUnit = -1;
                targetUnit = null;

                actionTypes = new int[50];
                actionSprites = new GameUnit[50];
                actionEffects = new GameUnit[50];
                actionX = new int[50];
                actionY = new int[50];
                actionTicks = new int[50];
                actionFlags = new int[50];
                actionParams = new int[50];
                actionTail = 0;
                actionHead = 0;

                elapsedMs = -1;

                clearSprites();

                System.currentTimeMillis();

                stopSounds();

                // Every load mark is cleared first, so only the marks set from here on decide
                // which animations steps 9 to 33 load.
                for (int k = 0; k < 161; k++) {
                    spriteRefs[k] = 0;
                }

                clearImageCache();

                clearIconCache();

                // These animation slots are always marked, whatever the level contains.
                spriteRefs[49] = -1;
                spriteRefs[55] = -1;
                spriteRefs[56] = -1;
                spriteRefs[57] = -1;
                spriteRefs[52] = -1;

                releaseTempSprites();
                break;
            }

            // Reads bank 3 from resource /2, then the shared tables from /11, then the sprite set
            // from /10 using frame sets 0 to 2 plus the set for levelIndex.
            case 1:
                loadResource("/2");

                loadBank(3);

                closeStream();

                loadResource("/11");

                actorTemplates = (int[][]) loadArray(2, 2);
                unitStats = (int[][]) loadArray(4, 2);
                collisionData = (int[][]) loadArray(0, 2);
                animFrames = (int[][][]) loadArray(1, 3);
                // Table 3 holds the outlines of objects, which the actor class tests shots against.
                buildingShapes = (int[][][]) loadArray(3, 3);
                dialogueTable = (int[][]) loadArray(9, 2);

                closeStream();

                loadResource("/" + "10");

                unpackSprites(readBytes(0), readBytes(1), new int[]{0, 1, 2, 3 + levelIndex});

                closeStream();
                break;

            // Resource /8 holds five entries per level at levelIndex * 5: base tiles, then
            // size, packed flags, script, and one more entry that is read and discarded.
            case 2: {
                loadResource("/8");

                pathPointCount = 0;

                // Entry +1 gives the size as two unsigned bytes; a 20 by 30 map gives a 320 by 240
                // pixel world and 600 cells.
                int offset = levelIndex * 5 + 1;
                byte[] scales = readBytes(offset);
                mapWidth = scales[0] & 0xff;
                mapHeight = scales[1] & 0xff;

                worldWidth = mapWidth << 4;
                worldHeight = mapHeight << 3;
                nodeCapacity = mapWidth * mapHeight;
                System.gc();

                offset = levelIndex * 5;

                tileWalkable = new boolean[200];

                byte[] levels = readBytes(offset);

                // Marks every tile id that appears in the map; the 200-entry table covers all 128
                // ids the 0x7f mask allows.
                for (int i = 0; i < nodeCapacity; i++) {
                    tileWalkable[levels[i] & 0x7f] = true;
                }

                tileData = levels;

                offset = levelIndex * 5 + 2;

                tileFlags = new byte[nodeCapacity];

                byte[] solid = readBytes(offset);

                // four 2-bit values are packed into each byte, high bits first
                for (int i = 0; i < nodeCapacity; i++) {
                    // For cell i = 5 this reads byte 1 and shifts it right by 6 - 2 = 4, keeping
                    // bits 5 and 4.
                    tileFlags[i] = (byte) ((solid[i / 4] >> 6 - (i % 4 << 1)) & 3);
                }
                // Unless compact is set, the first two map rows (2 * mapWidth cells) get flag
                // value 4.
                if (!compact) {
                    for (int i = 0; i < (mapWidth << 1); i++) {
                        setHighNibble(i, 4);
                    }
                }

                offset = levelIndex * 5 + 3;

                levelScript = readBytes(offset);

                offset = levelIndex * 5 + 4;

                readBytes(offset);
                break;
            }

            // Parses the level script into actors, then resets all per-level and per-side state
            // before the first turn starts.
            case 3: {
                closeStream();
                inLevel = true;

                iconTable = new int[10][];
                squadSize = 0;

                elapsedFrames = 0;
                bestTime = 999L;
                cursorSlot = -1;
                pendingAction2 = -1;
                lastInputKey = -1;
                autoPlay = false;

                // A new actor registry of 100 slots; records of type 4 add to it in script order.
                GameUnit.pendingUnits = new GameUnit[100];
                GameUnit.pendingCount = 0;

                pathPointIndex = 0;
                dirty = !compact;
                activeUnit2 = null;
                choiceIndex = new int[2];
                teamPalettes = new int[2];
                choiceIndex[0] = -1;
                choiceIndex[1] = -1;
                specialsUsed = new int[2];
                flightTimer = 0;
                lockInput(4);
                viewOffsetY = 12;
                clipHeight = 128;
                // The map shows at its full height until a message bar narrows it.
                animSpeed = 128;

                int offset = 0;
                int idx;

                int[] data = new int[25];
                int[] params = new int[60];

                // Record example: a count byte of 7 means 3 data words follow the four header
                // words, then a list length and 3 words per list item. All words are little-endian
                // signed 16-bit values.
                resetTriggers();

                // each record: length, type, facing, x, y, data words, then a counted list of word triples
                while (offset < levelScript.length) {
                    int type = levelScript[offset++] & 0xFF;

                    int temp = levelScript[offset++] & 0xFF;
                    int actorType = (short) (temp + ((levelScript[offset++] & 0xFF) << 8));

                    temp = levelScript[offset++] & 0xFF;
                    int facing = (short) (temp + ((levelScript[offset++] & 0xFF) << 8));

                    temp = levelScript[offset++] & 0xFF;
                    int posX = (short) (temp + ((levelScript[offset++] & 0xFF) << 8));

                    temp = levelScript[offset++] & 0xFF;
                    int posY = (short) (temp + ((levelScript[offset++] & 0xFF) << 8));

                    // The count byte includes the four header words, so only count - 4 data words
                    // are read; the rest of data is zeroed so no values carry over from the
                    // previous record.
                    for (idx = 0; idx < type - 4; idx++) {
                        data[idx] = (short) ((levelScript[offset++] & 0xFF) + ((levelScript[offset++] & 0xFF) << 8));
                    }
                    while (idx < 25) {
                        data[idx++] = 0;
                    }

                    temp = levelScript[offset++] & 0xFF;
                    int len = (short) (temp + ((levelScript[offset++] & 0xFF) << 8));

                    // List items go into params, but no case below reads params, so they only move
                    // the offset on.
                    for (int i = 0; i < len * 3; i++) {
                        params[i] = (short) ((levelScript[offset++] & 0xFF) + ((levelScript[offset++] & 0xFF) << 8));
                    }

                    switch (actorType) {
                        case 1:
                            // Positions are stored as fixed point with 8 fraction bits; posX 40
                            // becomes 10240, and 10240 / 16 >> 8 puts the cursor on tile column 2.
                            cursorActor.posX = posX << 8;
                            cursorActor.posY = posY << 8;
                            cursorActor.uid = (short) facing;
                            addUnit(cursorActor, (byte) 7);
                            cursorActor.updateBounds();
                            cursorTileX = (cursorActor.posX / 16) >> 8;
                            cursorTileY = (cursorActor.posY / 8) >> 8;

                            break;

                        case 3:
                            // Adding 11 turns the record's animation number into its load-mark
                            // index, the same offset step 6 uses.
                            data[1] += 11;
                            createStaticSprite(data[0], data[1], data[2], posX, posY, facing);
                            break;

                        case 4: {
                            // The record's kind is mapped through actorTypeMap before it is used
                            // as the sprite's kind.
                            data[1] = actorTypeMap[data[1]];

                            GameUnit u2 = new GameUnit(4, new int[]{data[2]}, data[1], posX, posY, facing);
                            // Sets bit 16, and bit 18 as well when data word 4 is 0.
                            u2.flags |= 65536;
                            if (data[4] == 0) {
                                u2.flags |= 262144;
                            }
                            addUnit(u2, layerMap[data[0]]);
                            // The actor's layer field holds its own index in Sprite.actorList, set
                            // before the count is bumped.
                            u2.pendingIndex = (byte) GameUnit.pendingCount;
                            GameUnit.pendingUnits[GameUnit.pendingCount++] = u2;
                            // Clears bit 21 and sets bit 22 of the flags.
                            u2.flags &= -2097153;
                            u2.flags |= 4194304;
                            u2.attributes = new int[1];
                            u2.attributes[0] = data[3];

                            break;
                        }

                        case 5:
                            // Each type 5 record appends x, y and its first data word as the next
                            // pathPoints row.
                            pathPoints[pathPointCount][0] = posX;
                            pathPoints[pathPointCount][1] = posY;
                            pathPoints[pathPointCount][2] = data[0];
                            pathPointCount++;
                            break;

                        case 7:
                            // The tile under the position gets the flag value from data word 0.
                            setHighNibble(tileIndex(posX << 8, posY << 8), data[0]);
                            break;

                        case 9:
                        case 10:
                        case 11:
                        case 19:
                        case 21:
                            // These sprites are built with the record's data and no animation; no
                            // reference is kept here.
                            new GameUnit(actorType, data, -1, posX, posY, facing);
                            break;
                        case 14: {
                            int[] template = unitStats[data[1]];
                            GameUnit c;
                            // Animation comes from column 5 of the unitStats row chosen by data word
                            // 1, and params[25] selects the starting animation.
                            c = new GameUnit(actorType, data, template[5], posX, posY, 3000);
                            int i = c.attributes[25];
                            c.initSlots(i);
                            objects[objectCount++] = c;
                            c.uid = (short) facing;
                            // Layers 0 to 2 are looked up in layerMap; larger values are used as
                            // the layer directly.
                            addUnit(c, (byte) (data[0] <= 2 ? layerMap[data[0]] : data[0]));

                            if (c.attributes[9] == 1) {
                                c.linkedUnit = new GameUnit(1, null, 52, 0, 0, 12000);
                            }
                            if (c.attributes[11] > 0) {
                                c.spawnChild(0, i, c.attributes[26]);
                            }
                            // A params[4] value of 2 sets bit 18, switches the sprite to mode 4
                            // and marks animation slot 130 for loading.
                            if (c.attributes[4] == 2) {
                                c.flags |= 262144;
                                c.addFlags(4);
                                spriteRefs[130] = -1;
                            }
                            break;
                        }
                        case 16: {
                            // Data word 1 is replaced by countUsedSlots before it picks the
                            // actorTemplates row, and the replaced value is the one stored in the
                            // sprite's data.
                            data[1] = countUsedSlots(data[1]);
                            GameUnit o = new GameUnit(actorType, data, actorTemplates[data[1]][3], posX, posY, 3000);

                            o.initSlots(o.attributes[9]);

                            // Template 8 also sets flag value 8 on the cell the object stands on.
                            if (data[1] == 8) {
                                setHighNibble(tileIndex(o.posX, o.posY), 8);
                            }

                            objects[objectCount++] = o;
                            o.uid = (short) facing;
                            addUnit(o, (byte) (data[0] <= 2 ? layerMap[data[0]] : data[0]));

                            // flightTimer counts the objects whose params[15] has bit 3 set.
                            if ((o.attributes[15] & 8) != 0) {
                                flightTimer++;
                            }
                            break;
                        }

                        case 17: {
                            int unit = data[0];
                            int item = data[1];
                            int on = data[2];

                            int[] arr = new int[3];
                            arr[0] = unit;
                            arr[1] = item;
                            arr[2] = on;

                            // Links the unit found by data word 2 to this squad slot before the
                            // slot number is advanced, so slot numbers run 0, 1, 2 in script
                            // order; iconTable holds 10 slots.
                            spriteSlots[findUnitIndex(on)].attributes[6] = squadSize;

                            iconTable[squadSize] = arr;

                            squadSize++;
                            break;
                        }

                        case 20:
                            // Skin codes 200 to 203 map to resource entries 2, 0, 4 and 6; other
                            // values are used as given and step 4 reads entries lastLevel and lastLevel
                            // + 1.
                            lastLevel = data[3];
                            if (lastLevel == 200) {
                                lastLevel = 2;
                            } else if (lastLevel == 201) {
                                lastLevel = 0;
                            } else if (lastLevel == 202) {
                                lastLevel = 4;
                            } else if (lastLevel == 203) {
                                lastLevel = 6;
                            }
                            // A zero data word 1 means tutorialActive; the gold checks apply only when
                            // it is not set.
                            tutorialActive = data[1] == 0;
                            aiPriorityTarget = data[4];
                            autoAim = false;
                            readyThreshold = 6;
                            if (!tutorialActive) {
                                if (totalScore >= 750000) {
                                    spriteRefs[130] = -1;
                                }
                                if ((data[1] & 2) != 0 && totalScore >= 300000) {
                                    autoAim = true;
                                    readyThreshold = 3;
                                }
                            }
                            // Each of the low six bits of data word 0 marks one slot from 135 to
                            // 140.
                            for (int k = 0; k < 6; k++) {
                                if ((data[0] & (1 << k)) != 0) {
                                    spriteRefs[135 + k] = -1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Per-side arrays for the two sides; slot 0 starts with hidden flag 0, so the
                // first active side is the player's.
                hiddenFlags = new int[2];
                pendingDamage = new int[2];
                teamHp = new int[2];
                shownTeamHp = new int[2];
                maxTeamHp = new int[2];
                dirtyFlags2 = new int[2];
                teamPalettes = new int[2];

                allowPause = true;

                for (int i = 0; i < 2; i++) {
                    pendingDamage[i] = -1;
                }

                hiddenFlags[0] = 0;
                hiddenFlags[1] = 1;

                // A side's palette is 0 only when its choice is 0; choices still at -1 get palette
                // 1.
                teamPalettes[0] = (choiceIndex[0] == 0) ? 0 : 1;
                teamPalettes[1] = (choiceIndex[1] == 0) ? 0 : 1;
                activeSlot = 0;

                heroKills = 0;
                turnOver = false;
                floatTimer = -1;
                finished = false;
                streakCount = 0;

                autoMode = false;
                humanControl = false;
                restartRequested = false;
                hpChanging = false;
                returnScreen = -1;
                currentCommand = 12;
                introDone = false;

                needUnitSelection = true;
                timeWarningShown = false;
                // Computed from slot 0's hidden flag of 0, so this is true at the start.
                isPlayerTurn = (hiddenFlags[activeSlot] == 0);
                powerGainedThisTurn = 0;
                inputHandled = false;

                sumTeamHp();

                // Copies the two per-side values from teamHp after countSideUnits has run, so
                // both arrays start equal.
                System.arraycopy(teamHp, 0, maxTeamHp, 0, 2);

                syncDisplayedHp();

                // endTurn runs before the counters below are zeroed, and startTurn after them, so
                // the first turn starts from zero counts.
                endTurn();

                setViewMode(2);

                deathCount = 0;
                shotsFired = 0;
                resourceBase = 0;
                shotsHit = 0;
                enemyHits = 0;
                playerChoice = 0;
                unlockCount = 0;
                scrolling = false;
                flying = false;
                hintIndex = 0;
                bossAlive = false;
                extraTurn = false;
                bombCount = 0;

                startTurn();
                cycleToNextUnit();

                turnKills = 0;
                break;
            }

            // Loads the tileset for lastLevel from /3 and its default flag table. It needs lastLevel
            // from step 3 and tileData from step 2.
            case 4:
                loadResource("/3");

                sprites[3] = new BitmapFont();
                sprites[3].loadData(readBytes(lastLevel), 0);
                dataBytes = readBytes(lastLevel + 1);

                closeStream();

                // Only cells still at 0 take the default for their base tile; values set by the
                // script or the top-row rule are kept.
                for (int i = 0; i < nodeCapacity; i++) {
                    int nibble = getHighNibble(i);
                    if (nibble == 0) {
                        setHighNibble(i, dataBytes[tileData[i] & 0x7F]);
                    }
                }
                break;

            // The tile-id table from step 2 is no longer needed once step 4 is done.
            case 5:
                tileWalkable = null;
                System.gc();
                break;

            // Marks the animations every level needs, plus one chosen by side 1's palette, then
            // scans the script again for the rest.
            case 6: {
                int idx1 = 0;

                int[] data1 = new int[25];

                spriteRefs[120] = -1;
                spriteRefs[63] = -1;
                spriteRefs[121] = -1;
                spriteRefs[48] = -1;
                spriteRefs[0] = -1;
                spriteRefs[15] = -1;

                setFlag(53, teamPalettes[1]);

                // second pass over the level script: mark the resources its actors need
                while (idx1 < levelScript.length) {
                    int type = levelScript[idx1++] & 0xFF;
                    int temp = levelScript[idx1++] & 0xFF;
                    int actorType = (short) (temp + ((levelScript[idx1++] & 0xFF) << 8));

                    // Skips facing, x and y, the three words this scan does not need.
                    idx1 += 6;

                    int idx = 0;
                    while (idx < type - 4) {
                        data1[idx++] = (short) ((levelScript[idx1++] & 0xFF) + ((levelScript[idx1++] & 0xFF) << 8));
                    }

                    temp = levelScript[idx1++] & 0xFF;
                    int indParams = (short) (temp + ((levelScript[idx1++] & 0xFF) << 8));
                    // Each list item is 3 words, or 6 bytes.
                    idx1 += indParams * 6;

                    switch (actorType) {
                        case 3:
                            // Uses the same index rules as step 3, so every actor created there
                            // has its animation loaded: type 3 adds 11, type 4 goes through
                            // actorTypeMap, type 16 uses column 3 of its template.
                            spriteRefs[data1[1] + 11] = -1;
                            break;

                        case 4: {
                            int animFrame = actorTypeMap[data1[1]];
                            spriteRefs[animFrame] = -1;
                            break;
                        }
                        case 16: {
                            data1[1] = countUsedSlots(data1[1]);
                            int index = actorTemplates[data1[1]][3];
                            spriteRefs[index] = -1;
                            break;
                        }
                        default:
                            break;
                    }
                }

                // This is the last use of the script, so it is freed here.
                levelScript = null;
                System.gc();
                break;
            }

            // Steps 7 and 8 only open and close their resources without reading anything.
            case 7: {
                loadResource("/6");

                int idx2 = 0;

                closeStream();
                break;
            }

            case 8: {
                loadResource("/5");

                int idx3 = 0;

                closeStream();
                break;
            }

            // Creates the bonus level sprites, clears follow state, rebuilds the slot free list
            // and per-cell lists, then places every scene actor.
            case 34:
                aiController = new GameUnit(0, null, 49, 0, 0, 3000);
                new GameUnit(0, null, 49, 8, 0, 3000);
                aiController.setAnimation(0);
                initActorSlots();

                aiTargetIndex = -1;
                aiTargetCount = -4096;
                floatX = -1;
                floatY = -1;

                // chain all cache slots into the free list
                if (cacheScreens != null) {
                    // Links each slot to the next and ends the chain with -1; for four slots the
                    // free list runs 0, 1, 2, 3, then -1.
                    for (int i = 0; i < cacheScreens.length - 1; i++) {
                        cacheScreens[i] = null;
                        nextLinks[i] = (short) (i + 1);
                    }
                    freeHead = 0;
                    nextLinks[cacheScreens.length - 1] = -1;
                }

                actorCounter = 0;
                cellCount = 0;
                cellHeads = new short[nodeCapacity];

                for (int i = 0; i < nodeCapacity; i++) {
                    cellHeads[i] = -1;
                }

                // Types 3 and 4 are placed directly and type 16 goes through processUnit with its
                // owner; null entries are skipped.
                for (int i = 0; i < spriteCount; i++) {
                    GameUnit m = allSprites[i];

                    if (m == null) {
                        continue;
                    }
                    switch (m.kind) {
                        case 3:
                        case 4:
                            updateGridCell(m, null, true);
                            break;

                        case 16:
                            processUnit(m, m.getFlags(), 0, m);
                            break;

                        default:
                            break;
                    }
                }

                break;

            case 35:
                // The back buffer is created only once and then reused across loads; its clip is
                // narrower than the image at 128 pixels.
                if (screenBuffer == null) {
                    try {
                        screenBuffer = Image.createImage(144, 136);
                        mainGraphics = screenBuffer.getGraphics();
                    } catch (Exception e) {
                        recordError(e, "bb");
                    }
                    mainGraphics.setClip(0, 0, 128, 140);
                }

                // measure every text so it can be centred later
                for (int k = 0; k < resourceIds.length; k++) {
                    // Each text is drawn at -1, -1 only to measure it; BitmapFont.lastWidth holds
                    // the width it produced.
                    byte[] widths = textWidths;
                    byte[] data = getResource(resourceIds[k]);
                    sprites[0].layoutText(data, 0, data.length, 0, -1, -1);
                    widths[k] = (byte) BitmapFont.maxLineWidth;
                }
                break;

            // Last step: marks the load as ended, centres the view on backdrop and releases slot
            // 144 again before switching state.
            case 36:
                playAlert = true;
                lockInput(2);
                centerOnUnit(cursorActor);

                if (sprites[144] != null) {
                    sprites[144].releaseData();
                    sprites[144] = null;
                }
                setState(4);
                setScreenState(0);

                humanControl = true;
                break;

            default: {
                // steps 9 and up load the flagged animations, five per step
                int isLoadingTo = stateTick - 9;
                if (isLoadingTo == 0) {
                    loadResource("/4");
                }

                // Covers marks 11 to 130: step 9 checks 11 to 15, step 32 checks 126 to 130, and
                // step 33 checks none because max reaches 0.
                int max = 120 - ((isLoadingTo > 0) ? isLoadingTo * 5 : 0);
                int diff = max > 5 ? 5 : max;
                int index1 = 11 + (stateTick - 9) * 5;
                for (int j = index1; j < index1 + diff; j++) {
                    if (spriteRefs[j] != 0) {
                        // Mark j loads animation j - 11, so mark 130 loads animation 119.
                        loadAnimation(j, j - 11);
                    }
                }
                if (isLoadingTo == 24) {
                    closeStream();
                }
                break;
            }
        }

        System.gc();

        // stretch each loading step to at least 114 ms
        long p = System.currentTimeMillis();
        if (p >= timestamp) {
            // Step 0 taking 30 ms gives 30 < 114, so the thread sleeps 84 ms and the total becomes
            // 114. A step 1 taking 200 ms gives 314 >= 228, so there is no sleep and the total
            // becomes 314.
            if (lastTickTime + p - timestamp < (stateTick + 1) * 114) {
                try {
                    Thread.sleep(114 - (p - timestamp));
                } catch (Exception e) {
                }
                // A padded step is credited a full 114 ms, whatever it actually took.
                lastTickTime += 114;
                return;
            }
            // If the clock went backwards during the step, nothing is added.
            lastTickTime += p - timestamp;
        }
    }

    /**
     * Loads the splash image and loading-screen animations from /5 before the level steps run;
     * mark 131 + i loads animation i.
     */
    private static void prepareLoadingScreen() {
        // The loading-screen marks are cleared first, so only marks that are nonzero after
        // releaseTempSprites are loaded below.
        for (int i = 0; i < 16; i++) {
            spriteRefs[131 + i] = 0;
        }

        // The splash image is loaded only in screen mode 1, and a failed load is ignored.
        if (gameState == 1) {
            try {
                splashImage = Image.createImage("/s");
            } catch (Exception e) {
            }
        }

        releaseTempSprites();

        if (screenBuffer == null) {
            try {
                screenBuffer = Image.createImage(144, 136);
                mainGraphics = screenBuffer.getGraphics();
            } catch (Exception e) {
                recordError(e, "bb");
            }
        }

        // Unlike step 35, this sets the clip on every call, even when the buffer already exists.
        mainGraphics.setClip(0, 0, 128, 140);

        loadResource("/5");

        for (int i = 0; i < 16; i++) {
            if (spriteRefs[131 + i] != 0) {
                loadAnimation(131 + i, i);
            }
        }

        closeStream();

    }

    /*
     * Runs the whole game one frame at a time from inside paint. Each call measures the time since the
     * last frame and treats a gap of over two seconds as a suspension. It then latches the key bits
     * and runs an update step chosen by gameState. A draw step for the same state follows
     * only when the update left the state unchanged, and the back buffer is then copied to the screen.
     * Multi-frame work such as loading is split by stateTick, one slice per frame, using an
     * open-read-close sequence: loadResource, then readBytes, readObjectAt or loadAnimation, then
     * closeStream. Exceptions in the update or draw step are recorded and the frame goes on; any other
     * exception sets the state to -1.
     */

    /**
     * Every frame follows the same order: timing, suspension check, key latch, update for the
     * current state, then draw only if that update kept the state. Keeping this order matters
     * because many menu handlers call setState during the draw step, and the next frame's update
     * then runs for the new state.
     */
    public final void paint(Graphics g) {
        if (!isPainting) {
            isPainting = true;
            lastTime = System.currentTimeMillis();
            // A phone that stalls for three seconds yields a frameTime of 1000, so absoluteTime
            // advances by at most one second per frame.
            frameTime = (int)(lastTime - oldTime);
            if (frameTime > 1000) {
                frameTime = 1000;
            }
            oldTime = lastTime;
            absoluteTime += frameTime;
            ++fps;
            try {
                // Redirected every frame so that all drawing, including Sprite output, lands in
                // the back buffer and never on the screen Graphics passed in.
                graphics = backGraphics;
                long timeAfterSleep = System.currentTimeMillis();
                currentTime = timeAfterSleep;
                // frameTimer is only set after an update, so this spans one update to the next. A clock
                // that moves backward gives a negative gap, which is clamped to 0.
                frameDelta = (int)(timeAfterSleep - frameTimer);
                if (frameDelta < 0) {
                    frameDelta = 0;
                }
                // A long gap between frames means the application was suspended
                if (timeAfterSleep - lastUpdateTime > 2000L && lastUpdateTime != -1L) {
                    // The startup states 0 and 1 and the states 10 and 11, which run loading
                    // steps, are not paused here, so their per-frame sequences finish even after a
                    // long gap.
                    if (gameState != 0 && gameState != 10 && gameState != 11 && gameState != 1) {
                        Thread.yield();
                        this.pauseGame();
                        this.showNotify();
                    }
                    // Example: with musicStartTime at 0 and the last frame at 5000, the gap
                    // started before 12720 ms had passed, so sound 12 is played again. A later gap
                    // leaves sound alone.
                    if (lastUpdateTime - musicStartTime < 12720L) {
                        playSound(12);
                    }
                }
                // Updated on every call, including paused ones, so the next gap is measured from
                // this frame and not from the last unpaused one.
                lastUpdateTime = timeAfterSleep;
                if (!paused) {
                    if (keyDelay > 0) {
                        --keyDelay;
                    }
                    // Latch the key state for this frame
                    keysHeld &= ~keysJustReleased;
                    keysLast &= ~keysJustReleased;
                    keysHeld |= keysQueued;
                    // Only releases of keys that were also queued this frame survive, and they
                    // take effect next frame. Example: key bit 4 queued and released in the same
                    // interval gives keysHeld 4 and keysPressed 4 now, and keysHeld 0 on the next
                    // frame.
                    keysJustReleased &= keysQueued;
                    keysQueued = 0;
                    // Edge detection: if keysLast is 4 and keysHeld becomes 6, keysPressed is 2,
                    // so a held key fires only once.
                    keysPressed = keysHeld & ~keysLast;
                    keysLast = keysHeld;
                    if (keysHeld != 0) {
                        // Counts frames with any key down. It is never reset in this method.
                        ++keyHoldTicks;
                    }
                    // Cleared before the update and set again only if the update kept the same
                    // state, which is what allows this frame's draw step to run.
                    muted = false;
                    previousState = gameState;
                    try {
                        if (gameState != 6) {
                            ++frameCounter;
                        }
                        ++stateTick;
                        if (inputDelay > 0) {
                            --inputDelay;
                            dirtyFlags = -1;
                        }
                        switch (gameState) {
                            case 0: {
                                // Each splash frame does one loading slice, so the splash
                                // animation keeps moving between slices. Frames after the seventh
                                // fall to the default branch, which waits for the splash to
                                // finish.
                                switch (stateTick) {
                                    case 1: {
                                        bulletCount = 128;
                                        menuBottom = 1;
                                        // The array is handed to Actor as well, so both classes
                                        // index the same sprite slots.
                                        GameUnit.sprites = sprites = new BitmapFont[161];
                                        loadResource("/7");
                                        spriteRefs[159] = -1;
                                        loadAnimation(159, 5);
                                        splashActor = new GameUnit(0, null, 159, 0, 0, 3000);
                                        closeStream();
                                        break;
                                    }
                                    case 2: {
                                        menuBottom = 2;
                                        spriteRefs[160] = -1;
                                        loadAnimation(160, 6);
                                        System.currentTimeMillis();
                                        break;
                                    }
                                    case 3: {
                                        System.gc();
                                        menuY = 0;
                                        menuBottom = 3;
                                        // Defaults are reset first, then the stored record
                                        // replaces them. A record that is missing, not exactly 210
                                        // bytes, or whose first byte is not 8 skips the copy and
                                        // falls to the second reset below.
                                        resetGameData(false);
                                        byte[] data = loadRecord("PanzerGeneral");
                                        saveData = data;
                                        if (data != null && data.length == 210) {
                                            if (data[0] == 8) {
                                                musicEnabled = data[2] == 1;
                                                bonusUnlocked = data[3] == 1;
                                                tutorialEnabled = data[4] == 1;
                                                lastLevel = data[5];
                                                saveData[6] = data[6];
                                                vibrationMode = data[7];
                                                System.arraycopy(data, 58, rawHeader, 0, 12);
                                                for (int level = 0; level < 12; level++) {
                                                    // Each score takes four bytes. Level 3, for example,
                                                    // is read from offsets 82 to 85.
                                                    levelScores[level] = readInt(data, 70 + (level << 2));
                                                }
                                                // Campaign flags are read from the record afterward,
                                                // so for campaigns 0 to 4 the stored bytes are what
                                                // remain in these four arrays.
                                                updateCampaigns();
                                                int offset = 0;
                                                for (int campaign = 0; campaign < 5; campaign++) {
                                                    // Four bytes per campaign starting at 190: unlocked
                                                    // flag, levels reached, completed flag and bonus
                                                    // flag. Five campaigns end exactly at byte 209, the
                                                    // last byte of the record.
                                                    campaignUnlocked[campaign] = data[190 + offset++] == 1;
                                                    campaignProgress[campaign] = data[190 + offset++];
                                                    campaignStarted[campaign] = data[190 + offset++] == 1;
                                                    campaignCompleted[campaign] = data[190 + offset++] == 1;
                                                }
                                                // Leaves only after a successful restore, so the
                                                // reset that follows applies just to rejected
                                                // records.
                                                break;
                                            }
                                        }
                                        resetGameData(false);
                                        break;
                                    }
                                    case 4: {
                                        menuBottom = 5;
                                        ++menuY;
                                        break;
                                    }
                                    case 5: {
                                        menuBottom = 6;
                                        ++menuY;
                                        loadResource("/2");
                                        loadBank(7);
                                        break;
                                    }
                                    case 6: {
                                        menuBottom = 7;
                                        ++menuY;
                                        loadResource("/2");
                                        // Pack /2 is reopened for each list read, and each read is
                                        // closed before the next open.
                                        sineTable = (int[])readObjectAt(4);
                                        closeStream();
                                        loadResource("/2");
                                        int[] values = (int[])readObjectAt(5);
                                        sqrtTable = new byte[values.length];
                                        for (int idx = 0; idx < values.length; idx++) {
                                            sqrtTable[idx] = (byte)values[idx];
                                        }
                                        closeStream();
                                        break;
                                    }
                                    case 7: {
                                        menuBottom = 8;
                                        ++menuY;
                                        closeStream();
                                        break;
                                    }
                                    // Runs on every frame from the eighth onward. The fonts load
                                    // only once the splash actor has finished, after which sprite
                                    // 159 is freed and the game moves to state 40.
                                    default: {
                                        if (splashActor == null) {
                                            menuBottom = 9;
                                            menuY = -1;
                                            loadResource("/10");
                                            unpackSprites(readBytes(0), readBytes(1), new int[]{0, 1});
                                            closeStream();
                                            splashActor = null;
                                            if (sprites[159] != null) {
                                                sprites[159].releaseData();
                                                sprites[159] = null;
                                            }
                                            setState(40);
                                            soundEnabled = false;
                                        }
                                        break;
                                    }
                                }
                                // The splash advances once per update frame. Dropping it when
                                // finished is what lets the default branch above go ahead.
                                if (splashActor != null) {
                                    splashActor.setAnimationOrStep(0);
                                    if (splashActor.isAnimFinished()) {
                                        splashActor = null;
                                    }
                                }
                                // From the fourth frame onward, each frame's duration is added to
                                // the splash total.
                                if (stateTick > 3) {
                                    tickTime += frameDelta;
                                }
                                break;
                            }
                            case 1: {
                                // Rises every frame of this state, independent of which slice
                                // stateTick selects.
                                ++menuY;
                                switch (stateTick) {
                                    case 0: {
                                        overlayGraphics = graphics;
                                        appVersion = ((MIDlet)GloftPZSF.instance).getAppProperty(versionKey);
                                        loadResource("/9");
                                        // Each of the nineteen clips is built separately. A clip
                                        // whose data cannot be read or played leaves its slot null
                                        // and the remaining clips still load.
                                        for (int index = 0; index < 19; index++) {
                                            try {
                                                byte[] clipData = readBytes(index);
                                                sounds[index] = new AudioClip(1, clipData, 0, clipData.length);
                                            }
                                            catch (Exception ex) {
                                                sounds[index] = null;
                                            }
                                        }
                                        closeStream();
                                        break;
                                    }
                                    case 2: {
                                        loadResource("/7");
                                        msgIndex = 154;
                                        break;
                                    }
                                    case 3: {
                                        // Handles one sprite slot from 154 to 159 per frame.
                                        // Decrementing stateTick keeps the next frame on this
                                        // slice, and only slot 158 has data loaded, from pack
                                        // entry 4 (158 minus 154).
                                        if (msgIndex < 160) {
                                            if (sprites[msgIndex] == null) {
                                                sprites[msgIndex] = new BitmapFont();
                                                if (msgIndex == 158) {
                                                    sprites[msgIndex].loadData(readBytes(msgIndex - 154), 0);
                                                }
                                            }
                                            ++msgIndex;
                                            --stateTick;
                                            break;
                                        }
                                        // After slot 159 the pack is closed and msgIndex is reset
                                        // to 154 so the next slice starts over at the same range.
                                        closeStream();
                                        msgIndex = 154;
                                        break;
                                    }
                                    case 4: {
                                        // Repeats across frames for msgIndex 154 to 161. The call
                                        // with 161 still runs, and only then does the state go on
                                        // to the next slice, so eight calls are made in total.
                                        loadNextSprite();
                                        if (msgIndex < 161) {
                                            ++msgIndex;
                                            --stateTick;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        GameUnit.camera = camera = new GameUnit();
                                        GameUnit.focusTarget = cursorActor = new GameUnit(1, new int[]{0}, 52, 0, 0, -1);
                                        initMenu(18);
                                        // Split the text lines 420..491 into pages that fit on screen
                                        int linesPerPage = (menuHeight + 4) / (activeBank.getLineHeight() + 4);
                                        int pageCount = 0;
                                        int first = 420;
                                        int last = 420 + linesPerPage;
                                        int[] pageStarts = new int[20];
                                        int[] pageEnds = new int[20];
                                        for (; last < 491; last += linesPerPage) {
                                            // Moves the page start past lines whose text has one
                                            // byte or fewer, so no page begins with a blank line.
                                            for (; getResource(first).length <= 1; first++) {}
                                            // Moves the page end back to the nearest short line
                                            // above it, so pages break at a blank line and not in
                                            // the middle of a paragraph.
                                            for (; getResource(last).length > 1 && last > first; last--) {}
                                            // When no blank line exists within the page, the end
                                            // is pushed a full page further instead, so the page
                                            // is never empty.
                                            if (first == last) {
                                                last += linesPerPage;
                                            }
                                            pageStarts[pageCount] = first;
                                            pageEnds[pageCount] = last;
                                            pageCount++;
                                            first = last;
                                        }
                                        for (; getResource(first).length <= 1; first++) {}
                                        for (; last > 491; last--) {}
                                        pageStarts[pageCount] = first;
                                        pageEnds[pageCount] = last;
                                        pageCount++;
                                        // The header items and layout of menu 18 are read before
                                        // menus is replaced, because menu 18 itself gets a new
                                        // array below.
                                        int headerA = getMenuItem(18, -2);
                                        int headerB = getMenuItem(18, -3);
                                        int headerC = getMenuItem(18, -1);
                                        int layout = menus[18][3] & 0xffff;
                                        // Menu 18 and every page menu after it get a fresh array
                                        // with two ints per text line plus four. Menus below 18
                                        // keep their arrays.
                                        int[][] newMenus = new int[menus.length + pageCount - 1][];
                                        for (int menu = 0; menu < newMenus.length; menu++) {
                                            if (menu < 18) {
                                                newMenus[menu] = menus[menu];
                                            } else {
                                                newMenus[menu] = new int[(pageEnds[menu - 18] - pageStarts[menu - 18] << 1) + 4];
                                            }
                                        }
                                        menus = newMenus;
                                        // A fresh array, so all earlier menu selections return to
                                        // zero.
                                        menuCursor = new int[newMenus.length];
                                        expandMenu(18, -1, pageCount);
                                        for (int menu = 18; menu < 18 + pageCount; menu++) {
                                            setItemValue(menu, -2, headerA);
                                            setItemValue(menu, -3, headerB);
                                            setItemValue(menu, -1, headerC);
                                            // Only the low 16 bits are replaced with the saved
                                            // layout; the upper bits of word 3 are kept.
                                            menus[menu][3] &= ~0xffff;
                                            menus[menu][3] |= layout & 0xffff;
                                            int lineCount = pageEnds[menu - 18] - pageStarts[menu - 18];
                                            for (int line = 0; line < lineCount; line++) {
                                                // Item n of a page is text id pageStart + n, so a
                                                // page starting at 430 lists ids 430, 431 and so on.
                                                setItemValue(menu, line, pageStarts[menu - 18] + line);
                                            }
                                        }
                                        menuY = -3;
                                        break;
                                    }
                                    case 6: {
                                        playMusic(1, 0);
                                        menuY = -3;
                                        break;
                                    }
                                    case 7: {
                                        setState(17);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                UpdateGamePlay();
                                break;
                            }
                            case 10: {
                                UpdateLevelLoading();
                                break;
                            }
                            case 11: {
                                updateLevelEnd();
                                break;
                            }
                            case 15: {
                                levelIndex = 0;
                                enterStage();
                                break;
                            }
                            case 16: {
                                levelIndex = levelRating;
                                enterStage();
                                break;
                            }
                            case 18: {
                                pickRandomStage();
                                break;
                            }
                            case 19: {
                                // Example: a campaign whose first level is 6 and that has reached
                                // 3 levels resumes at level 8.
                                levelIndex = campaignFirstLevel[campaignIndex] + campaignProgress[campaignIndex] - 1;
                                enterStage();
                                break;
                            }
                            case 22: {
                                int step;
                                // The frame count is offset by one so that the first slice, step
                                // 0, also opens the packs before loading the sprites of unit type
                                // 0.
                                if ((step = stateTick - 1) >= 0) {
                                    if (step == 0) {
                                        loadResource("/11");
                                        unitStats = (int[][])loadArray(4, 2);
                                        closeStream();
                                        // Sets the total passed to drawLoadingScreen while unit
                                        // sprites load.
                                        loadTotal = unitStats.length - 1;
                                        loadResource("/4");
                                        sprites[55] = new BitmapFont();
                                        sprites[55].loadData(readBytes(44), 0);
                                        sprites[56] = new BitmapFont();
                                        sprites[56].loadData(readBytes(45), 0);
                                    }
                                    if (step < unitStats.length) {
                                        // Pack entries are stored 11 below the sprite slot, so
                                        // slot 55 comes from entry 44 and a slot of 60 from entry
                                        // 49.
                                        int firstSprite = unitStats[step][5];
                                        int secondSprite = unitStats[step][6];
                                        int spritePalette = unitStats[step][19] == 0 ? 0 : 1;
                                        sprites[firstSprite] = new BitmapFont();
                                        sprites[firstSprite].loadData(readBytes(firstSprite - 11), 0);
                                        sprites[firstSprite].setCurrentSet(spritePalette);
                                        sprites[secondSprite] = new BitmapFont();
                                        sprites[secondSprite].loadData(readBytes(secondSprite - 11), 0);
                                        sprites[secondSprite].setCurrentSet(spritePalette);
                                    }
                                    // Once step reaches the last row, the pack is closed and the
                                    // state moves to 23. The progress total is also set to 50 for
                                    // what follows.
                                    if (stateTick == unitStats.length) {
                                        closeStream();
                                        loadTotal = 50;
                                        setState(23);
                                    }
                                }
                                break;
                            }
                            case 26: {
                                switch (stateTick) {
                                    case 0: {
                                        // First slice of this state: resets the map cursor's
                                        // animation and frame and calls initActorSlots. The second
                                        // frame does nothing.
                                        camera.posX = 0;
                                        camera.posY = 0;
                                        initActorSlots();
                                        break;
                                    }
                                    case 2: {
                                        // The old sprite in slot 144 is released before its slot
                                        // is reloaded from entry 13 of pack /5.
                                        if (sprites[144] != null) {
                                            sprites[144].releaseData();
                                            sprites[144] = null;
                                        }
                                        loadResource("/5");
                                        setFlag(144, 2);
                                        loadAnimation(144, 13);
                                        closeStream();
                                        break;
                                    }
                                    case 3: {
                                        // Pack /4 stays open across two frames: sprite 64 is
                                        // loaded on one frame and sprite 61 on the next, and only
                                        // then is the pack closed.
                                        loadResource("/4");
                                        spriteRefs[64] = -1;
                                        loadAnimation(64, 53);
                                        break;
                                    }
                                    case 4: {
                                        spriteRefs[61] = -1;
                                        loadAnimation(61, 50);
                                        closeStream();
                                        setState(27);
                                        // Setting the next spawn to the current tick lets the
                                        // first effect in state 27 appear immediately.
                                        nextSpawnTick = frameCounter;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 27: {
                                if (currentCommand == 83) {
                                    int active = 0;
                                    for (int slot = 0; slot < 20; slot++) {
                                        if (actorSlots[slot] != null) {
                                            active++;
                                        }
                                    }
                                    // New effects are spawned only while at most five of the
                                    // twenty slots are in use. Positions are random in a 128 by
                                    // 140 area scaled by 256, and the next spawn comes 0 to 10
                                    // ticks later.
                                    if (active <= 5 && nextSpawnTick <= frameCounter) {
                                        addActor(64, 0, nextRandom(0, 128) << 8, nextRandom(0, 140) << 8, 23);
                                        nextSpawnTick = frameCounter + nextRandom(0, 10);
                                    }
                                    updateActors();
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Outside scenes 37 to 47, a blocked input state discards pending input
                        // after every update.
                        if (inputHandled && (currentCommand < 37 || currentCommand > 47)) {
                            dirtyFlags = -1;
                        }
                        if (currentCommand == 83 || currentCommand == 84) {
                            updateCutscene();
                        }
                    }
                    catch (Exception e) {
                        // An update failure is recorded with the label update, and the frame still
                        // goes on to draw.
                        recordError(e, "update");
                    }
                    // Only a frame whose update kept the state may draw; a new state draws from
                    // its next frame onward.
                    if (previousState == gameState) {
                        muted = true;
                    }
                    // Marks the end of this update; the next frame measures frameDelta from
                    // here.
                    frameTimer = timeAfterSleep;
                    if (stateTick >= 0 && muted) {
                        // Sprite output for this frame goes to the back buffer Graphics.
                        BitmapFont.setGraphics(graphics);
                        muted = false;
                        elapsedTime += 1L;
                        try {
                            switch (gameState) {
                                case 0: {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 128, 140);
                                    if (splashActor != null) {
                                        // The point 64, 70 is the centre of the 128 by 140 play
                                        // area cleared just before.
                                        splashActor.paintAt(64, 70);
                                    }
                                    break;
                                }
                                case 1: {
                                    if (stateTick >= 0) {
                                        drawMessageBox(128, 108, 16);
                                        // The bar is filled according to stateTick out of six
                                        // slices, the same number of slices state 1 runs before
                                        // leaving.
                                        drawProgress(stateTick, 6);
                                        BitmapFont.setGraphics(graphics);
                                        auxTileSet.drawText(new String(getResource(168)) + new String(getResource(169)), 64, 111, 3);
                                    }
                                    break;
                                }
                                case 4: {
                                    paintGame();
                                    break;
                                }
                                case 5: {
                                    switch (updateMenu(6)) {
                                        case 0:
                                        case 1: {
                                            // Either return code 0 or 1 moves to the state stored
                                            // as the action of the selected item of menu 6.
                                            setState(getMenuAction(6, menuCursor[6]));
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    // Each menu handler may call setState. The menu is drawn only
                                    // if the state is still the same, so a new screen is not
                                    // overdrawn by the old menu.
                                    if (gameState == 5) {
                                        drawMenu(6);
                                    }
                                    break;
                                }
                                case 6: {
                                    switch (updateMenu(1)) {
                                        case -2: {
                                            setState(4);
                                            break;
                                        }
                                        case 139: {
                                            // The two sound entries swap their label between text
                                            // ids 139 and 140, and setting bit 1 of redrawFlags
                                            // requests a redraw of the changed label.
                                            toggleSound();
                                            setItemValue(1, menuCursor[1], 140);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 140: {
                                            toggleSound();
                                            setItemValue(1, menuCursor[1], 139);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 178: {
                                            returnScreen = 12;
                                            setMenuItem(41, 11, 6);
                                            break;
                                        }
                                        case 180: {
                                            setState(34);
                                            break;
                                        }
                                        case 181: {
                                            setMenuItem(154, -1, 6);
                                            break;
                                        }
                                        case 497: {
                                            setState(4);
                                            break;
                                        }
                                        case 499: {
                                            // Remembers the current level so that state 16, once
                                            // chosen, copies it back into levelIndex.
                                            levelRating = levelIndex;
                                            setMenuItem(43, 16, 6);
                                            break;
                                        }
                                        case 500: {
                                            // Records 24 as the state that help returns to from
                                            // here; the other help entry records 12.
                                            returnScreen = 24;
                                            setMenuItem(48, 11, 6);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if (gameState == 6) {
                                        drawMenu(1);
                                    }
                                    break;
                                }
                                case 7: {
                                    switch (updateMenu(18)) {
                                        case -2: {
                                            setState(12);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if (gameState == 7) {
                                        drawMenu(18);
                                    }
                                    break;
                                }
                                case 10: {
                                    paintLoading();
                                    break;
                                }
                                case 11: {
                                    graphics.setColor(0);
                                    graphics.setClip(0, 0, 128, 140);
                                    drawMessageBox(128, 108, 16);
                                    drawProgress(stateTick, 5);
                                    auxTileSet.setCurrentSet(0);
                                    auxTileSet.drawTextBytes(getResource(168), 64, 111, 3);
                                    break;
                                }
                                case 12: {
                                    updateCutscene();
                                    switch (updateMenu(0)) {
                                        // Back and entry 181 both open the same prompt, using text
                                        // 154.
                                        case -2:
                                        case 181: {
                                            setMenuItem(154, -1, 12);
                                            break;
                                        }
                                        case 179: {
                                            setState(32);
                                            break;
                                        }
                                        case 180: {
                                            setState(34);
                                            break;
                                        }
                                        case 218: {
                                            // This entry sets difficulty 2 and calls
                                            // pickRandomStage directly, without passing through the
                                            // difficulty menu.
                                            difficulty = 2;
                                            pickRandomStage();
                                            break;
                                        }
                                        case 219: {
                                            setState(33);
                                            break;
                                        }
                                        case 221: {
                                            setState(7);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    // The main menu is also drawn when a handler has just switched
                                    // to state 17.
                                    if (gameState != 12 && gameState != 17) break;
                                    drawMenu(0);
                                    break;
                                }
                                case 17: {
                                    if (stateTick == 1) {
                                        playSound(12);
                                    }
                                    // Any newly pressed key after the third frame leaves for the
                                    // main menu and drops the background image.
                                    if (stateTick > 3 && keysPressed != 0) {
                                        setState(12);
                                        splashImage = null;
                                        break;
                                    }
                                    // A full redraw needs all six low bits of redrawFlags set. It
                                    // clears them, then draws the background and both text lines.
                                    if (redrawFlags == 63) {
                                        graphics.setClip(0, 0, 128, 140);
                                        redrawFlags &= ~0x3f;
                                        graphics.drawImage(splashImage, 0, 0, 0);
                                        activeBank.setCurrentSet(0);
                                        activeBank.drawTextBytes(getResource(167), 64, 119, 17);
                                        activeBank.drawTextBytes(getResource(173), 64, 138, 33);
                                        break;
                                    }
                                    // On the other frames only the prompt row is redrawn, so the
                                    // rest of the screen is left as drawn.
                                    graphics.setClip(0, 119, 128, activeBank.getLineHeight());
                                    // Blink the prompt line
                                    if (stateTick % 8 > 2) {
                                        // stateTick modulo 8 from 3 to 7 covers the prompt with
                                        // the background, so the text shows on three of every
                                        // eight frames.
                                        graphics.drawImage(splashImage, 0, 0, 0);
                                        break;
                                    }
                                    activeBank.setCurrentSet(0);
                                    activeBank.drawTextBytes(getResource(167), 64, 119, 17);
                                    break;
                                }
                                case 20: {
                                    paintLoading();
                                    break;
                                }
                                case 22: {
                                    drawLoadingScreen(loadTotal);
                                    break;
                                }
                                case 24: {
                                    int choice;
                                    if ((choice = updateMenu(5)) >= 0) {
                                        // Level entries are text ids that start at 184, so the
                                        // entry with id 186 selects level 2.
                                        levelIndex = choice - 184;
                                        enterStage();
                                    }
                                    if (choice == -2) {
                                        setState(25);
                                    }
                                    if (gameState == 24) {
                                        drawMenu(5);
                                    }
                                    break;
                                }
                                case 25: {
                                    int choice;
                                    switch (choice = updateMenu(4)) {
                                        case -2: {
                                            setState(33);
                                            break;
                                        }
                                        case 118:
                                        case 119: {
                                            // Entry 118 picks campaign 0 and entry 119 picks
                                            // campaign 1. At difficulty 1, a campaign that has
                                            // gone past its first level first shows the prompt
                                            // with text 45 instead of going straight to level
                                            // choice.
                                            campaignIndex = choice == 118 ? 0 : 1;
                                            if (difficulty == 1 && campaignProgress[campaignIndex] > 1) {
                                                setMenuItem(45, 24, 25);
                                                break;
                                            }
                                            setState(24);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if (gameState == 25) {
                                        drawMenu(4);
                                    }
                                    break;
                                }
                                case 26: {
                                    drawLoadingScreen(dialogChoice);
                                    break;
                                }
                                case 27: {
                                    graphics.setClip(0, 0, 128, 140);
                                    if (currentCommand == 83) {
                                        tickActors(16);
                                    }
                                    break;
                                }
                                case 30: {
                                    // Any newly pressed key within the mask 0x814020 leaves this
                                    // screen.
                                    if ((keysPressed & 0x814020) != 0) {
                                        setState(32);
                                    }
                                    if (gameState == 30) {
                                        drawMenu(9);
                                    }
                                    break;
                                }
                                case 31: {
                                    if (stateTick > 2 && (keysPressed & 0x814020) != 0) {
                                        setState(11);
                                        break;
                                    }
                                    updateSoftKeys(11, 22);
                                    drawBackground(0, 0, 128, 140);
                                    graphics.setColor(204, 205, 113);
                                    graphics.drawRect(10, 10, 108, 120);
                                    graphics.setColor(0);
                                    graphics.fillRect(11, 11, 107, 119);
                                    activeBank.setCurrentSet(1);
                                    activeBank.drawTextBytes(getResource(24), 64, 14, 17);
                                    activeBank.setCurrentSet(0);
                                    activeBank.drawTextBytes(getResource(25), 14, 28, 20);
                                    activeBank.drawTextBytes(getResource(26), 14, 38, 20);
                                    activeBank.drawTextBytes(getResource(27), 14, 48, 20);
                                    activeBank.drawTextBytes(getResource(30), 14, 58, 20);
                                    activeBank.setCurrentSet(1);
                                    activeBank.drawTextBytes(getResource(29), 14, 78, 20);
                                    // Level score: enemy losses plus accuracy minus own losses
                                    int side;
                                    // The enemy side is 1 when findHumanPlayer returns 0, and 0 for
                                    // any other value.
                                    int enemy = (side = findHumanPlayer()) == 0 ? 1 : 0;
                                    int killScore = 100 * (maxTeamHp[enemy] - shownTeamHp[enemy]);
                                    // Twenty points per percent of shots that hit; 15 hits from 20
                                    // shots give 75 percent and 1500 points. With no shots fired
                                    // the result is 0, which avoids dividing by zero.
                                    int accuracyScore = 20 * (shotsFired > 0 ? shotsHit * 100 / shotsFired : 0);
                                    // Both branches of this conditional yield the absolute value,
                                    // so each lost unit costs 30 points. Two losses give 60, which
                                    // the next line subtracts.
                                    int lossScore = -30 * (maxTeamHp[side] - shownTeamHp[side]) >= 0 ? -30 * (maxTeamHp[side] - shownTeamHp[side])
                                            : -(-30 * (maxTeamHp[side] - shownTeamHp[side]));
                                    // Example: 4 enemy units destroyed, 75 percent accuracy and 2
                                    // own losses give 400 + 1500 - 60 = 1840.
                                    int levelScore = killScore + accuracyScore - lossScore;
                                    // Best scores take four bytes each from offset 142, so level 3
                                    // is stored at 154.
                                    int bestScore = readInt(saveData, 142 + (levelIndex << 2));
                                    // This screen runs on every frame. The strict comparison means
                                    // only the first frame writes the score; later frames find it
                                    // equal. Example: a best of 1000 replaced by 1840 raises
                                    // totalScore by 840.
                                    if (!autoPlay && difficulty == 0 && bestScore < levelScore) {
                                        writeInt(saveData, 142 + (levelIndex << 2), levelScore);
                                        totalScore = totalScore - bestScore + levelScore;
                                    }
                                    // Example: 125000 ms of play shows as 2:05, because seconds
                                    // under ten get a leading zero.
                                    int seconds = (int)(bestTime / 1000L) % 60;
                                    int minutes = (int)(bestTime / 60000L);
                                    activeBank.setCurrentSet(0);
                                    activeBank.drawText("" + killScore, 114, 28, 24);
                                    activeBank.drawText("" + accuracyScore, 114, 38, 24);
                                    // The loss value is drawn with a minus sign prefixed.
                                    activeBank.drawText("-" + lossScore, 114, 48, 24);
                                    activeBank.drawText(minutes + (seconds < 10 ? ":0" : ":") + seconds, 114, 58, 24);
                                    activeBank.drawText("" + levelScore, 114, 78, 24);
                                    // The first and last entries of units are prepared and
                                    // refreshed on every frame this screen is shown.
                                    units[0].update();
                                    units[unitCount - 1].update();
                                    units[0].act();
                                    units[unitCount - 1].act();
                                    break;
                                }
                                case 32: {
                                    updateSoftKeys(175, 174);
                                    switch (updateMenu(2)) {
                                        case 139: {
                                            toggleSound();
                                            setItemValue(2, menuCursor[2], 140);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 140: {
                                            toggleSound();
                                            setItemValue(2, menuCursor[2], 139);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 146: {
                                            setItemValue(2, menuCursor[2], 147);
                                            redrawFlags |= 1;
                                            // The vibration entries swap their label between text
                                            // ids 146 and 147, and each sets vibrationMode before
                                            // calling applySettings.
                                            vibrationMode = 1;
                                            applySettings();
                                            break;
                                        }
                                        case 147: {
                                            setItemValue(2, menuCursor[2], 146);
                                            redrawFlags |= 1;
                                            vibrationMode = 0;
                                            applySettings();
                                            break;
                                        }
                                        case 149: {
                                            setMenuItem(150, 30, 32);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    // A newly pressed key within the mask 0x408000 returns to the
                                    // main menu, and is checked after the menu has handled its own
                                    // result.
                                    if ((keysPressed & 0x408000) != 0) {
                                        setState(12);
                                    }
                                    if (gameState == 32) {
                                        drawMenu(2);
                                    }
                                    break;
                                }
                                case 33: {
                                    switch (updateMenu(3)) {
                                        case 214: {
                                            // The three entries set difficulty 0, 1 or 2 and then
                                            // go to campaign selection.
                                            difficulty = 0;
                                            setState(25);
                                            break;
                                        }
                                        case 215: {
                                            difficulty = 1;
                                            setState(25);
                                            break;
                                        }
                                        case 216: {
                                            difficulty = 2;
                                            setState(25);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if ((keysPressed & 0x408000) != 0) {
                                        setState(12);
                                    }
                                    if (gameState == 33) {
                                        drawMenu(3);
                                    }
                                    break;
                                }
                                case 34: {
                                    if (updateMenu(12) == -2) {
                                        setState(nextFlow);
                                    }
                                    if (gameState == 34) {
                                        drawMenu(12);
                                    }
                                    break;
                                }
                                case 35: {
                                    switch (updateMenu(7)) {
                                        case -2:
                                        case 497: {
                                            setState(4);
                                            break;
                                        }
                                        case 525: {
                                            // Queues action 6 in the first slot of dirtyFlags2
                                            // and returns to play.
                                            dirtyFlags2[0] = 6;
                                            setState(4);
                                            break;
                                        }
                                        case 537: {
                                            setState(4);
                                            // The current turn adds at most 45000 ms to the total,
                                            // so a 60000 ms turn counts as 45000. The result is
                                            // saved for the side that findHumanPlayer returns.
                                            bestTime += elapsedFrames >= 45000L ? 45000L : elapsedFrames;
                                            endBattle(true, findHumanPlayer());
                                            break;
                                        }
                                        case 538: {
                                            setState(4);
                                            bestTime += elapsedFrames >= 45000L ? 45000L : elapsedFrames;
                                            endBattle(false, findHumanPlayer());
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if (gameState == 35) {
                                        drawMenu(7);
                                    }
                                    break;
                                }
                                case 36: {
                                    if ((keysPressed & 0x814020) != 0) {
                                        setState(7);
                                    }
                                    if (gameState == 36) {
                                        drawMenu(8);
                                    }
                                    break;
                                }
                                case 39: {
                                    // States 40 and 39 run in sequence: 40 lasts 20 frames, 39
                                    // lasts 80, and then the game moves on to state 13.
                                    if (stateTick > 80) {
                                        setState(13);
                                    }
                                    if (gameState == 39) {
                                        drawMenu(10);
                                    }
                                    break;
                                }
                                case 40: {
                                    if (stateTick > 20) {
                                        setState(39);
                                        // Sprite 160, loaded on the second splash frame, is freed
                                        // once state 40 ends.
                                        if (sprites[160] != null) {
                                            sprites[160].releaseData();
                                            sprites[160] = null;
                                        }
                                    }
                                    if (gameState == 40) {
                                        drawMenu(11);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            // A drawing failure is recorded together with the current menuBottom, so
                            // the message shows which startup step was running.
                            recordError(e, "paint: " + menuBottom);
                        }
                        // Debug overlay with the version and the last recorded error
                        if (graphics != null) {
                            Font debugFont = Font.getFont(0, 1, 8);
                            // Shown only in debug mode. Each line is drawn four times in black,
                            // offset by one pixel, and then once in the original color, which
                            // gives the text an outline.
                            if ((lastErrorMessage != null || lastError != null) && debugMode) {
                                String exceptionText = lastError.toString();
                                graphics.setFont(debugFont);
                                graphics.setColor(-65536);
                                // The color set just before is read back so it can be restored
                                // after each black outline pass.
                                int color = graphics.getColor();
                                graphics.setColor(0);
                                graphics.drawString("v" + appVersion, 6, 15, 20);
                                graphics.drawString("v" + appVersion, 4, 15, 20);
                                graphics.drawString("v" + appVersion, 5, 16, 20);
                                graphics.drawString("v" + appVersion, 5, 14, 20);
                                graphics.setColor(color);
                                graphics.drawString("v" + appVersion, 5, 15, 20);
                                color = graphics.getColor();
                                graphics.setColor(0);
                                graphics.drawString(lastErrorMessage, 6, 30, 20);
                                graphics.drawString(lastErrorMessage, 4, 30, 20);
                                graphics.drawString(lastErrorMessage, 5, 31, 20);
                                graphics.drawString(lastErrorMessage, 5, 29, 20);
                                graphics.setColor(color);
                                graphics.drawString(lastErrorMessage, 5, 30, 20);
                                // Exception text of 30 characters or more is split at character 30
                                // across two rows, so it fits the 128-pixel-wide screen.
                                if (exceptionText.length() < 30) {
                                    color = graphics.getColor();
                                    graphics.setColor(0);
                                    graphics.drawString("[" + exceptionText + "]", 6, 45, 20);
                                    graphics.drawString("[" + exceptionText + "]", 4, 45, 20);
                                    graphics.drawString("[" + exceptionText + "]", 5, 46, 20);
                                    graphics.drawString("[" + exceptionText + "]", 5, 44, 20);
                                    graphics.setColor(color);
                                    graphics.drawString("[" + exceptionText + "]", 5, 45, 20);
                                } else {
                                    color = graphics.getColor();
                                    graphics.setColor(0);
                                    graphics.drawString("[" + exceptionText.substring(0, 30), 6, 45, 20);
                                    graphics.drawString("[" + exceptionText.substring(0, 30), 4, 45, 20);
                                    graphics.drawString("[" + exceptionText.substring(0, 30), 5, 46, 20);
                                    graphics.drawString("[" + exceptionText.substring(0, 30), 5, 44, 20);
                                    graphics.setColor(color);
                                    graphics.drawString("[" + exceptionText.substring(0, 30), 5, 45, 20);
                                    color = graphics.getColor();
                                    graphics.setColor(0);
                                    graphics.drawString(exceptionText.substring(30, exceptionText.length()) + "]", 6, 60, 20);
                                    graphics.drawString(exceptionText.substring(30, exceptionText.length()) + "]", 4, 60, 20);
                                    graphics.drawString(exceptionText.substring(30, exceptionText.length()) + "]", 5, 61, 20);
                                    graphics.drawString(exceptionText.substring(30, exceptionText.length()) + "]", 5, 59, 20);
                                    graphics.setColor(color);
                                    graphics.drawString(exceptionText.substring(30, exceptionText.length()) + "]", 5, 60, 20);
                                }
                            }
                        }
                    }
                }
                // Runs on every call, including paused ones, so the screen always shows the latest
                // finished back buffer.
                g.drawImage(this.backBuffer, 0, 0, 20);
            }
            catch (Exception e) {
                // Any exception outside the update and draw handlers sets the state to -1. No
                // branch matches -1, so later frames only copy the existing buffer.
                gameState = -1;
            }
            isPainting = false;
        }
    }

    /*
     * Static helpers of the game canvas that do fixed-point trigonometry, random numbers, reading of
     * packed resource files and loading of a saved record. Trigonometry works on a 256-step circle
     * held in sineTable: cosine and tangent are built on sine, and findIndexForRatio searches
     * tangents. Resources are split into blocks: loadResource reads the header and the first block's
     * offset table, seekTo switches blocks and moves to an entry, and readBytes or readObjectAt then
     * read the entry's raw bytes or a tagged array. All reads share one stream and streamOffset, which
     * every read helper advances so that later seeks know the current position. loadRecord opens,
     * reads and closes the record store in one call.
     */
    /**
     * Determines whether two integers have the same sign using bit manipulation.
     * @param a First integer
     * @param b Second integer
     * @return true if both integers have the same sign, false otherwise
     */
    private static boolean sameSign(int a, int b) {
        // XOR sets the sign bit only when the signs differ. Zero counts as non-negative, so
        // sameSign(0, -1) is false.
        return (a ^ b) >= 0;
    }

    /**
     * Generates a non-negative random number below the given bound.
     * @param min Not used
     * @param max Upper bound (exclusive)
     * @return Random integer from 0 below max, or 0 when max is 0
     */
    static int nextRandom(int min, int max) {
        // A zero bound returns 0 rather than dividing by zero. A negative draw is negated so the
        // remainder is non-negative, e.g. -7 with max 5 gives 2.
        if (max != 0) {
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }
            return value % max;
        }
        return max;
    }

    /**
     * Converts angle from degrees to internal table index.
     * @param degrees Angle in degrees (0-360)
     * @return Corresponding table index
     */
    static int degreesToIndex(int degrees) {
        // Scales to a 256-step circle with integer division, e.g. 90 degrees gives 90*256/360 =
        // 64, and 45 gives 32.
        return (degrees * tableSize) / 360;
    }
    /**
     * Computes cosine using sine table with phase shift.
     * @param index Angle index in internal table format
     * @return Cosine value from the lookup table
     */
    static int cosine(int index) {
        // Uses cos(x) = sin(quarter turn - x) on table indexes, so cosine(0) reads sine(64).
        return sine(angle90 - index);
    }

    /**
     * Computes sine using lookup table with symmetry handling.
     * @param index Angle index in internal table format
     * @return Sine value from the lookup table
     */
    static int sine(int index) {
        // Sine is odd, so a negative index gives the negated sine of its magnitude; the index is
        // then masked into 0..255, e.g. 300 becomes 44.
        if (index < 0) {
            return -sine(-index);
        }
        index &= (angle360 - 1);
        
        // The table is read only at indexes 0 to 64, and the other quarters mirror into it. For
        // example, index 100 returns sineTable[28], index 150 returns -sineTable[22] and index
        // 200 returns -sineTable[56].
        if (index <= angle90) {
            return sineTable[index];
        } else if (index < angle180) {
            return sineTable[angle180 - index];
        } else if (index <= angle270) {
            return -sineTable[index - angle180];
        } else {
            return -sineTable[angle360 - index];
        }
    }

    /**
     * Computes the tangent from the sine table; it rises over the first quarter, as
     * findIndexForRatio needs.
     * @param index Angle index in internal table format
     * @return Tangent value scaled by 256, or MAX_VALUE where the cosine is zero
     */
    private static int tangent(int index) {
        int cosVal = cosine(index);
        // Where the cosine value is zero, MAX_VALUE is returned instead of dividing.
        if (cosVal == 0) {
            return Integer.MAX_VALUE;
        }
        // Shifting the sine left by 8 scales the quotient by 256, which keeps fraction bits in
        // integer math.
        return (sine(index) << 8) / cosVal;
    }

    /**
     * Linear search for the angle whose tangent range holds the target.
     * @param start Starting index
     * @param end Ending index
     * @param target Target tangent, scaled by 256
     * @return Matching index for the given ratio
     */
    private static int findIndexForRatio(int start, int end, int target) {
        // Returns the first index whose tangent is at most the target while the next one's is
        // greater. Each step calls sine and cosine twice through tangent.
        for (int index = start; index < end; index++) {
            if (tangent(index) <= target && target < tangent(index + 1)) {
                return index;
            }
        }

        // With no match, a range that starts or ends at the quarter or three-quarter turn returns
        // that angle; otherwise the result is 0.
        if (start == angle90 || end == angle90) {
            return angle90;
        } else if (start == angle270 || end == angle270) {
            return angle270;
        }

        return 0;
    }

    /**
     * Opens the given resource and reads its block header.
     * @param path The path to the resource file
     */
    private static void loadResource(String path) {
        // The same path returns at once and leaves the stream and position untouched; seekTo
        // clears currentPath to force a reread.
        if (currentPath != null && path.compareTo(currentPath) == 0) {
            return;
        }

        // The header is made of little-endian unsigned shorts: the end entry index, the block
        // count, then the first entry index of each block.
        closeStream();
        currentPath = path;
        resourceStream = openStream(path);

        blockEnd = (short) readUnsignedShort();
        blockCount = (short) readUnsignedShort();
        blockOffsets = new short[blockCount];

        for (int i = 0; i < blockCount; i++) {
            blockOffsets[i] = (short) readUnsignedShort();
        }

        // Starts at block 0, whose offset table follows the header in the main file.
        blockIndex = 0;
        loadBlock();
    }

    /**
     * Opens a resource stream from the specified path.
     * @param path The path to the resource
     * @return InputStream for the resource
     */
    private static InputStream openStream(String path) {
        return (path.getClass()).getResourceAsStream(path);
    }

    /**
     * Reads the entry offset table of the current block.
     */
    private static void loadBlock() {
        int size;
        // Entry count of the block: the distance to the next block's first entry, or to blockEnd
        // for the last block. Example: offsets {0, 10} with blockEnd 25 give 10 entries for block
        // 0 and 15 for block 1.
        if (blockIndex == blockCount - 1) {
            size = blockEnd - blockOffsets[blockIndex];
        } else {
            size = blockOffsets[blockIndex + 1] - blockOffsets[blockIndex];
        }

        // One int more than there are entries, so entry i spans decodedInts[i] to decodedInts[i+1]
        // and its length is their difference.
        int integerCount = size + 1;
        decodedInts = new int[integerCount];

        for (int i = 0; i < integerCount; i++) {
            int b0 = readUnsignedByte() & 0xFF;
            int b1 = readUnsignedByte() & 0xFF;
            int b2 = readUnsignedByte() & 0xFF;
            int b3 = readUnsignedByte() & 0xFF;

            decodedInts[i] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        }
    }

    /**
     * Closes the current resource stream.
     */
    private static void closeStream() {
        // Close errors are swallowed, and the stream is dropped either way.
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
                // Ignore
            }
            resourceStream = null;
        }
        // The position restarts at 0, since any stream opened next starts at its first byte.
        streamOffset = 0;
        System.gc();
    }

    /**
     * Seeks to the data of the given entry, skipping its first byte.
     * @param position Entry index
     * @return Remaining bytes of the entry
     */
    private static int seekTo(int position) {
        // Scans back from the last block to the one whose first entry is at or below position.
        // With offsets {0, 10}, entry 12 gives block 1 and local index 2.
        int targetBlock = blockCount - 1;
        while (targetBlock >= 0 && blockOffsets[targetBlock] > position) {
            targetBlock--;
        }

        // Changing block reopens the file. Block 0 lives in the main path and is reloaded through
        // loadResource, with currentPath cleared to get past its same-path check. Block k lives in
        // path.k, whose offset table loadBlock reads first.
        if (blockIndex != targetBlock) {
            blockIndex = targetBlock;
            closeStream();

            if (blockIndex == 0) {
                String temp = currentPath;
                currentPath = null;
                loadResource(temp);
            } else {
                resourceStream = openStream(currentPath + "." + blockIndex);
                loadBlock();
            }
        } else if (resourceStream == null) {
            if (blockIndex == 0) {
                String temp = currentPath;
                currentPath = null;
                loadResource(temp);
            } else {
                resourceStream = openStream(currentPath + "." + blockIndex);
            }
        }

        position -= blockOffsets[blockIndex];

        // Offsets count from the start of the block's stream, because a reopened stream is skipped
        // forward by the full offset.
        int offset = decodedInts[position];
        int remaining = decodedInts[position + 1] - decodedInts[position];

        // Streams read only forward. Going back reopens the stream and skips the absolute offset,
        // while going forward skips only the gap from streamOffset.
        if (streamOffset != offset) {
            if (streamOffset > offset) {
                closeStream();
                if (blockIndex == 0) {
                    resourceStream = openStream(currentPath);
                } else {
                    resourceStream = openStream(currentPath + "." + blockIndex);
                }
            } else {
                offset -= streamOffset;
            }
            skipBytes(offset);
        }

        // The entry's first byte is read and dropped, so callers get only the bytes after it, and
        // the count is one less.
        if (remaining > 0) {
            readUnsignedByte();
            --remaining;
        }

        return remaining;
    }

    /**
     * Reads the data of the given entry.
     * @param position Entry index
     * @return Byte array containing the read data
     */
    private static byte[] readBytes(int position) {
        // seekTo leaves the stream at the entry's data, so the array is sized to exactly the bytes
        // that remain.
        int count = seekTo(position);
        byte[] data = new byte[count];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Skips a specified number of bytes in the stream.
     * @param count Number of bytes to skip
     */
    private static void skipBytes(int count) {
        // Skipping reads through a shared 256-byte scratch buffer in chunks, and readFully
        // advances streamOffset by the count; e.g. 600 bytes are read as 256, 256 and 88.
        if (count == 0) {
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }

        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Reads a byte from the stream.
     * @return Byte value (0-255), -1 at end of stream, or 0 on error
     */
    private static int readUnsignedByte() {
        // Errors are swallowed and return 0. streamOffset still advances by one, so the position
        // stays in step with the bytes requested.
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
            // Ignore
        }
        ++streamOffset;
        return value;
    }

    /**
     * Reads an unsigned short from the stream.
     * @return Unsigned short value (0-65535) in little-endian order
     */
    private static int readUnsignedShort() {
        int b0 = readUnsignedByte() & 0xFF;
        int b1 = readUnsignedByte() & 0xFF;
        return b0 | (b1 << 8);
    }

    /**
     * Reads all required bytes from the stream, always filling from index 0.
     * @param data Destination array
     * @param offset Not used
     * @param length Number of bytes to read
     * @return Bytes read
     */
    private static int readFully(byte[] data, int offset, int length) {
        // Loops because read may return fewer bytes than asked for.
        int position = 0;
        int remaining = length;

        try {
            while (remaining > 0) {
                int read = resourceStream.read(data, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
            // Ignore
        }

        // Advances by the requested length whatever read returned, matching what seekTo counts on.
        streamOffset += length;
        return length;
    }

    /**
     * Reads an object from the given entry.
     * @param position Entry index
     * @return The read Object
     */
    private static Object readObjectAt(int position) {
        // The count from seekTo is ignored, because readObject stops on its own using the type and
        // length tags.
        seekTo(position);
        // Reset so the count covers only this object.
        objectBytesRead = 0;

        Object obj = readObject(resourceStream);
        streamOffset += objectBytesRead;

        return obj;
    }

    /**
     * Writes a byte to a byte array.
     * @param array Destination byte array
     * @param offset Current offset
     * @param value Byte value to write
     * @return New offset
     */
    private static int writeByte(byte[] array, int offset, byte value) {
        // Returns the offset after the byte, so writes can be chained.
        array[offset++] = value;
        return offset;
    }

    /**
     * Writes an integer to a byte array in little-endian order.
     * @param array Destination byte array
     * @param offset Current offset
     * @param value Integer value to write
     * @return New offset
     */
    private static int writeInt(byte[] array, int offset, int value) {
        // Low byte first. The cast keeps only the low 8 bits, so >> and >>> give the same last
        // byte; readInt reverses this layout.
        array[offset++] = (byte) value;
        array[offset++] = (byte) (value >>> 8);
        array[offset++] = (byte) (value >>> 16);
        array[offset++] = (byte) (value >> 24);
        return offset;
    }

    /**
     * Reads a short from a byte array in little-endian order.
     * @param array Source byte array
     * @param offset Starting offset
     * @return Short value
     */
    private static short readShort(byte[] array, int offset) {
        // Masking stops each byte from sign-extending before they are combined. The short cast
        // restores the sign, so bytes FF FF give -1.
        int b0 = array[offset++] & 0xFF;
        int b1 = array[offset] & 0xFF;
        return (short) (b0 | (b1 << 8));
    }

    /**
     * Reads an integer from a byte array in little-endian order.
     * @param array Source byte array
     * @param offset Starting offset
     * @return Integer value
     */
    private static int readInt(byte[] array, int offset) {
        int b0 = array[offset++] & 0xFF;
        int b1 = array[offset++] & 0xFF;
        int b2 = array[offset++] & 0xFF;
        int b3 = array[offset] & 0xFF;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * Reads a serialized object from the input stream.
     * @param input Source InputStream
     * @return Deserialized object (byte[], short[], int[], a nested array of these, or null)
     */
    private static Object readObject(InputStream input) {
        Object result = null;

        try {
            // The tag's high nibble is the element type and its low three bits the shape. Bit 3
            // picks a two-byte length over a one-byte one. Example: 0x12 is an int[] of type 1
            // with a one-byte length.
            int flags = readByteCounted(input);
            int type = flags >> 4;
            int dimension = flags & 0x7;

            int length;
            if ((flags & 0x8) != 0) {
                length = readUnsignedShortFrom(input);
            } else {
                length = readByteCounted(input);
            }

            switch (dimension) {
                // The type is ignored here, and each element takes one byte.
                case 0: // byte[]
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        bytes[i] = (byte) readByteCounted(input);
                    }
                    result = bytes;
                    break;

                case 1: // short[]
                    short[] shorts = new short[length];
                    // Type 0 stores one signed byte per element, extended through the byte cast;
                    // any other type reads a two-byte little-endian value.
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (byte) readByteCounted(input);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) readUnsignedShortFrom(input);
                        }
                    }
                    result = shorts;
                    break;

                case 2: // int[]
                    int[] ints = new int[length];
                    // Type 0 reads signed bytes, type 1 signed shorts, and any other type
                    // four-byte little-endian ints.
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (byte) readByteCounted(input);
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (short) readUnsignedShortFrom(input);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            int b0 = readByteCounted(input) & 0xFF;
                            int b1 = readByteCounted(input) & 0xFF;
                            int b2 = readByteCounted(input) & 0xFF;
                            int b3 = readByteCounted(input) & 0xFF;
                            ints[i] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
                        }
                    }
                    result = ints;
                    break;

                // Shapes 3 to 7 hold arrays of arrays. The low two bits pick byte, short or int,
                // with 3 also meaning int. Type 2 gives one more array level and other types give
                // two. Example: 0x2B has type 2, a two-byte length and shape 3, so it builds
                // int[length][].
                default: // nested arrays
                    Object[] objects = null;
                    switch (dimension & 0x3) {
                        case 0: // byte[][] or byte[][][]
                            if (type == 2) {
                                objects = new byte[length][];
                            } else {
                                objects = new byte[length][][];
                            }
                            break;

                        case 1: // short[][] or short[][][]
                            if (type == 2) {
                                objects = new short[length][];
                            } else {
                                objects = new short[length][][];
                            }
                            break;

                        default: // int[][] or int[][][]
                            if (type == 2) {
                                objects = new int[length][];
                            } else {
                                objects = new int[length][][];
                            }
                            break;
                    }

                    // Each element carries its own tag and is read recursively; a child that fails
                    // comes back null.
                    for (int i = 0; i < length; i++) {
                        objects[i] = readObject(input);
                    }
                    result = objects;
                    break;
            }
        } catch (Exception e) {
            // Ignore
        }

        // Any exception at this level, including a child array of the wrong type, leaves result
        // null, because result is assigned only after reading ends.
        return result;
    }

    /**
     * Reads a byte from the input stream and tracks the byte count.
     * @param input Source InputStream
     * @return Byte value (0-255) or -1 at end of stream
     * @throws IOException If an I/O error occurs
     */
    private static int readByteCounted(InputStream input) throws IOException {
        int value = input.read();
        // End of stream (-1) is not counted, so objectBytesRead covers only bytes actually read.
        if (value >= 0) {
            objectBytesRead++;
        }
        return value;
    }

    /**
     * Reads a 16-bit unsigned short from the input stream.
     * @param input Source InputStream
     * @return Unsigned short value (0-65535) in little-endian order
     * @throws IOException If an I/O error occurs
     */
    private static int readUnsignedShortFrom(InputStream input) throws IOException {
        int b0 = readByteCounted(input) & 0xFF;
        int b1 = readByteCounted(input) & 0xFF;
        return b0 | (b1 << 8);
    }

    /**
     * Closes the current record store.
     */
    private static void closeRecordStore() {
        // Does nothing when no store is open, so it can run after a failed open.
        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Ignore
        }
        recordStore = null;
    }

    /**
     * Opens a record store with the specified name, creating it if needed.
     * @param name Name of the record store to open
     * @throws RecordStoreException If the record store cannot be opened
     */
    private static void openRecordStore(String name) throws RecordStoreException {
        // Passing true creates the store when it does not exist yet.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Loads a record from the record store by index 1.
     * @param name Name of the record store
     * @return Byte array containing the record data, or null if not found
     */
    private static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            // The local count shadows the turnScore field, which this method leaves unchanged.
            // RecordStore IDs start at 1, so ID 1 is the first record added.
            final int recordCount = recordStore.getNumRecords();
            if (recordCount > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            // A failed open or read yields null, the same result as an empty store.
            data = null;
        }

        // Runs on every path, so the recordStore field is always null after this call.
        closeRecordStore();
        return data;
    }

    /*
     * Runs a game canvas whose frame thread repaints at a fixed rate while the key callbacks fill a
     * bit mask and a 32-entry queue. Static state holds the sprites, a map grid, sounds, packed
     * resources and save data. Sprites sit in a draw list sorted by layer and in a grid of 16×8-pixel
     * cells. Each cell and each sprite's neighbour list is a chain of slots in the shared
     * cacheScreens/nextLinks arrays, and all chains draw on one free list, so a slot must be unlinked
     * before freeSlot takes it back. unpackSprites must run before getResource, and startGame must run
     * before the frame loop.
     */

    // Returns a link slot to the free list.
    static void freeSlot(short slot) {
        // Dropping the sprite reference lets it be collected; the freed slot becomes the new head
        // and links to the former head.
        cacheScreens[slot] = null;
        nextLinks[slot] = freeHead;
        freeHead = slot;
    }

    static void processUnit(GameUnit unit, int flags, int range, GameUnit other) {
        // Ignores null sprites, type 1 sprites and the sprite with id 12000.
        if (unit != null && unit.kind != 1 && unit.uid != 12000) {
            // When flags has bit 0x10 set, type 14 sprites are left alone.
            if (unit.kind == 14 && (flags & 0x10) != 0x0) {
                return;
            }
            // Resetting the shared counter before collectHits means hitList holds only this call's
            // hits.
            GameUnit.drawQueueCount = 0;
            unit.queueTriggers(flags, range, true);
            for (int i = 0x0; i < GameUnit.drawQueueCount; ++i) {
                // Each hit is reinserted into the grid and added to other's near list, with the
                // redraw deferred to the dirty rectangle.
                updateGridCell(GameUnit.drawQueue[i], other, false);
            }
        }
    }

    // Links the sprite into every map cell its bounds cover and marks the area for redraw.
    private static void updateGridCell(GameUnit unit, GameUnit other, boolean redrawNow) {
        if (!unit.canMove()) {
            return;
        }
        // Type 12 sprites take their palette from their team (stats[3]); the rest take it from
        // their animation.
        if (unit.kind == 12) {
            unit.palette = (byte) teamPalettes[unit.attributes[3]];
        } else {
            unit.palette = (byte) sprites[unit.typeId].getCurrentSet();
        }
        boolean placed = false;
        unit.updateBounds();
        // Pixel bounds become cell bounds clamped to the map. For example, x1 = 0x2800 is 40 px,
        // which is column 2.
        int left = (unit.boundLeft >> 8) / 16 > 0 ? (unit.boundLeft >> 8) / 16 : 0;
        int top = (unit.boundTop >> 8) / 8 > 0 ? (unit.boundTop >> 8) / 8 : 0;
        int right = (unit.boundRight >> 8) / 16 < mapWidth - 1 ? (unit.boundRight >> 8) / 16 : mapWidth - 1;
        int bottom = (unit.boundBottom >> 8) / 8 < mapHeight - 1 ? (unit.boundBottom >> 8) / 8 : mapHeight - 1;
        int cell = left + top * mapWidth;
        for (int row = top; row <= bottom; ++row) {
            for (int col = left; col <= right; ++col, ++cell) {
                placed = true;
                cellHeads[cell] = insertIntoCell(unit, cellHeads[cell]);
            }
            // Skips from one past the right column to the left column of the next row. With
            // mapWidth 20 and columns 2–4, the cell index moves 3 plus 17, which is one full row.
            cell += mapWidth - (right - left + 1);
        }
        if (other != null && placed) {
            other.ownedHead = insertIntoCell(unit, other.ownedHead);
        }
        // Storing the covered span lets removeFromGrid revisit exactly these cells later without
        // recomputing bounds.
        unit.hidden = placed;
        unit.padX = (short) left;
        unit.padY = (short) top;
        unit.subKind = (byte) (right - left);
        unit.subFlag = (byte) (bottom - top);
        unit.lastUpdateTick = -1;
        // The old neighbour list no longer matches the new position, so it is dropped here and
        // rebuilt later by collectNearby.
        unlinkUnit(unit);
        // In state 4 an immediate redraw is allowed; otherwise the area is merged into the dirty
        // rectangle.
        if (gameState == 4 && redrawNow) {
            drawTileRegion(left, top, right - left + 1, bottom - top + 1);
        } else {
            dirtyMinX = dirtyMinX < left ? dirtyMinX : left;
            dirtyMaxX = dirtyMaxX > right ? dirtyMaxX : right;
            dirtyMinY = dirtyMinY < top ? dirtyMinY : top;
            dirtyMaxY = dirtyMaxY > bottom ? dirtyMaxY : bottom;
        }
        cellCount++;
        // createStaticSprite marks new static sprites as type 3, and they become type 0 on their
        // first placement.
        if (unit.kind == 3) {
            unit.kind = 0;
        }
    }

    /**
     * Walks the cells recorded by the last placement and takes out this sprite's first link in
     * each cell, then drops its neighbour list and widens the dirty rectangle.
     */
    static void removeFromGrid(final GameUnit unit, final boolean b3) {
        final short left = unit.padX;
        final short top = unit.padY;
        final int right = unit.padX + unit.subKind;
        final int bottom = unit.padY + unit.subFlag;
        int cell = left + top * GameCanvas.mapWidth;
        for (int i = top; i <= bottom; ++i) {
            for (int j = left; j <= right; ++j) {
                // If the sprite heads the chain, the head moves on; otherwise the loop finds the
                // predecessor and splices the link out.
                if (GameCanvas.cellHeads[cell] != -1) {
                    if (GameCanvas.cacheScreens[GameCanvas.cellHeads[cell]] == unit) {
                        final short removed = GameCanvas.cellHeads[cell];
                        GameCanvas.cellHeads[cell] = GameCanvas.nextLinks[GameCanvas.cellHeads[cell]];
                        freeSlot(removed);
                    }
                    else {
                        short prev = GameCanvas.cellHeads[cell];
                        while (GameCanvas.nextLinks[prev] != -1 && GameCanvas.cacheScreens[GameCanvas.nextLinks[prev]] != unit) {
                            prev = GameCanvas.nextLinks[prev];
                        }
                        if (GameCanvas.nextLinks[prev] != -1) {
                            final short removed = GameCanvas.nextLinks[prev];
                            GameCanvas.nextLinks[prev] = GameCanvas.nextLinks[GameCanvas.nextLinks[prev]];
                            freeSlot(removed);
                        }
                    }
                }
                ++cell;
            }
            cell += GameCanvas.mapWidth - (right - left + 1);
        }
        unlinkUnit(unit);
        unit.hidden = false;
        dirtyMinX = ((dirtyMinX < left) ? dirtyMinX : left);
        dirtyMaxX = ((dirtyMaxX > right) ? dirtyMaxX : right);
        dirtyMinY = ((dirtyMinY < top) ? dirtyMinY : top);
        dirtyMaxY = ((dirtyMaxY > bottom) ? dirtyMaxY : bottom);
    }

    /**
     * Tells every sprite in this sprite's neighbour list to forget it, then frees each link slot.
     */
    static void unlinkUnit(final GameUnit unit) {
        if (unit != null && unit.attachedHead != -1) {
            short next;
            for (short slot = unit.attachedHead; slot != -1; slot = next) {
                // The successor is read first because freeSlot overwrites nextLinks[slot].
                next = GameCanvas.nextLinks[slot];
                GameCanvas.cacheScreens[slot].removeAttached(unit);
                freeSlot(slot);
            }
            unit.attachedHead = -1;
        }
    }

    // Finds the sprites overlapping this one and links both ways, in sorted order.
    static void collectNearby(final GameUnit sprite1) {
        if (sprite1.kind != 1 && sprite1.uid != 12000) {
            if (sprite1.uid == 3333) {
                return;
            }
            // Sprites already in the grid are skipped; only sprites not yet placed collect
            // neighbours here.
            if (sprite1.hidden) {
                return;
            }
            unlinkUnit(sprite1);
            actorCounter++;
            // The bounds become a clamped cell rectangle, the same way updateGridCell computes it.
            int[] bounds = sprite1.computeBounds();
            int topLeftX = (bounds[0] >> 8) / 16 > 0 ? (bounds[0] >> 8) / 16 : 0;
            int topLeftY = (bounds[1] >> 8) / 8 > 0 ? (bounds[1] >> 8) / 8 : 0;
            int bottomRightX = (bounds[2] >> 8) / 16 < GameCanvas.mapWidth - 1 ? (bounds[2] >> 8) / 16 : GameCanvas.mapWidth - 1;
            int bottomRightY = (bounds[3] >> 8) / 8 < GameCanvas.mapHeight - 1 ? (bounds[3] >> 8) / 8 : GameCanvas.mapHeight - 1;
            int found = 0;
            int tileX = topLeftX + topLeftY * GameCanvas.mapWidth;
            while (topLeftY <= bottomRightY) {
                for (int i = topLeftX; i <= bottomRightX; ++i, ++tileX) {
                    for (short slot = GameCanvas.cellHeads[tileX]; slot != -1; slot = GameCanvas.nextLinks[slot]) {
                        GameUnit sprite2 = GameCanvas.cacheScreens[slot];
                        // The stamp comparison stops a sprite that spans several cells from being
                        // tested, or linked, more than once.
                        if (sprite2.auxValue != actorCounter) {
                            sprite2.auxValue = actorCounter;
                            // A candidate needs a larger sort key, or must meet the special case
                            // for two type 14 sprites. When this sprite's id is 12400, only some
                            // flagged sprites of types 14, 15 and 16 qualify.
                            if ((getSortKey(sprite1) < getSortKey(sprite2) || (sprite1.kind == 14 && sprite2.kind == 14 && !sprite1.hasAmmo() && (!sprite1.isSpecialUnit() || !sprite1.hasFlag(4160)) && sprite2.hasAmmo())) && ((sprite1.uid != 12400) || (sprite2.kind == 16 && (sprite2.attributes[15] & 0x4) != 0x0 && !sprite2.hasFlag(4)) || (sprite2.kind == 14 && !sprite2.hasFlag(4096)) || (sprite2.kind == 15 && !sprite2.hasFlag(4096)))) {
                                sprite2.updateBounds();
                                // intersection of both bounding boxes
                                clipRect[0] = sprite2.boundLeft > bounds[0] ? sprite2.boundLeft : bounds[0];
                                clipRect[1] = sprite2.boundTop > bounds[1] ? sprite2.boundTop : bounds[1];
                                clipRect[2] = sprite2.boundRight < bounds[2] ? sprite2.boundRight : bounds[2];
                                clipRect[3] = sprite2.boundBottom < bounds[3] ? sprite2.boundBottom : bounds[3];
                                // Sprites that touch only along an edge have a zero-area
                                // intersection, so they are not counted.
                                if (clipRect[0] < clipRect[2] && clipRect[1] < clipRect[3]) {
                                    GameCanvas.levelScreens[found++] = sprite2;
                                }
                            }
                        }
                    }
                }
                ++topLeftY;
                tileX += GameCanvas.mapWidth - (bottomRightX - topLeftX + 1);
            }
            sortUnitsByCost(GameCanvas.levelScreens, found);
            // The overlapping sprites are inserted in reverse of their sorted order, and each pair
            // is linked both ways so either side can later remove the other through unlinkUnit.
            for (int i = found - 1; i >= 0; --i) {
                sprite1.attachedHead = insertIntoCell(GameCanvas.levelScreens[i], sprite1.attachedHead);
                GameCanvas.levelScreens[i].attachedHead = insertIntoCell(sprite1, GameCanvas.levelScreens[i].attachedHead);
            }
        }
    }

    /**
     * Layer is shifted left 18 bits, so it outweighs any posY plus depth difference below 262144.
     * For layer 1, posY 1000 and depth 20 the key is 263164.
     */
    private static int getSortKey(final GameUnit unit) {
        // Type 14 sprites with stats[35] bit 4 set get a key 10 lower, so they sort just before
        // equal peers.
        if (unit.kind == 14 && (unit.attributes[35] & 0x4) != 0x0) {
            return unit.posY + unit.slotIndex + (unit.priority << 18) - 10;
        }
        return unit.posY + unit.slotIndex + (unit.priority << 18);
    }

    /**
     * Stamps with the current cellCount, then gathers neighbours for the sprite's children and
     * for the children of its first two childAt entries.
     */
    static void markNeighbours(final GameUnit sprite) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < sprite.slotUnits.length; ++i) {
            if (sprite.slotUnits[i] != null) {
                sprite.slotUnits[i].lastUpdateTick = GameCanvas.cellCount;
                collectNearby(sprite.slotUnits[i]);
            }
        }
        for (int j = 0; j < 2; ++j) {
            final GameUnit unit2 = sprite.getSlotUnit(j);
            if (unit2 != null) {
                for (int k = 0; k < unit2.slotUnits.length; ++k) {
                    if (unit2.slotUnits[k] != null) {
                        unit2.slotUnits[k].lastUpdateTick = GameCanvas.cellCount;
                        collectNearby(unit2.slotUnits[k]);
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the cell's chain; returns true if any link holds the given sprite.
     */
    static boolean containsUnit(final int cell, final GameUnit sprite) {
        for (short first = GameCanvas.cellHeads[cell]; first != -1; first = GameCanvas.nextLinks[first]) {
            if (GameCanvas.cacheScreens[first] == sprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the template slot holding the given id, or -1 when none of the 165 slots match.
     */
    static int findUnitIndex(final int uid) {
        for (int i = 0; i < 165; ++i) {
            if (GameCanvas.spriteSlots[i] != null && GameCanvas.spriteSlots[i].uid == uid) {
                return i;
            }
        }
        return -1;
    }

    // Registers the sprite and inserts it into the draw list ordered by layer.
    private static void addUnit(final GameUnit unit, final byte layer) {
        // Type 14 sprites are also added to the army list, even when the draw list is full.
        if (unit.kind == 14) {
            units[unitCount++] = unit;
        }
        unit.priority = layer;
        // When the draw list holds 150 sprites the new one gets a layer but is not registered or
        // drawn.
        if (spriteCount == 150) {
            return;
        }
        for (int i = 0; i < 165; ++i) {
            if (spriteSlots[i] == null) {
                spriteSlots[i] = unit;
                break;
            }
        }
        int pos;
        // Moves back only past entries with a higher layer, so equal layers keep their insertion
        // order. Adding layer 1 to layers [0,1,1,2] puts it at index 3 and shifts the 2 to index
        // 4.
        for (pos = spriteCount; pos > 0 && allSprites[pos - 1].priority > layer; --pos) {}
        for (int i = spriteCount; i > pos; --i) {
            allSprites[i] = allSprites[i - 1];
        }
        allSprites[pos] = unit;
        spriteCount++;
    }

    /**
     * Empties the unit array, the draw list and the template slots. The grid chains and the army
     * list are not touched.
     */
    private static void clearSprites() {
        for (int i = 0; i < objects.length; ++i) {
            objects[i] = null;
        }
        objectCount = 0;
        for (int i = 0; i < spriteCount; ++i) {
            GameCanvas.allSprites[i] = null;
        }
        for (int i = 0; i < 165; ++i) {
            GameCanvas.spriteSlots[i] = null;
        }
        spriteCount = 0;
    }

    private static GameUnit createStaticSprite(final int layerKind, final int type, final int frame, final int x, final int y, final int uid) {
        final GameUnit sprite = new GameUnit(type, x, y, uid);
        sprite.kind = 3;
        sprite.frameTick = -1;
        sprite.frameIndex = (short)frame;
        // Kinds 0–2 take their layer from layerMap; larger values are used directly as the
        // layer. Image 36 is always drawn on layer 1.
        byte layer = (byte) (layerKind <= 2 ? GameCanvas.layerMap[layerKind] : layerKind);
        if (type == 36) {
            layer = 1;
        }
        addUnit(sprite, layer);
        return sprite;
    }

    /**
     * Packs settings into saveData: a marker at byte 0, option flags at bytes 2–7, mission states
     * at 58–69, scores as four-byte values at 70–117, and four bytes per campaign at 190–209. The
     * record is then written to record 1, or added as a new record when the store is empty.
     */
    private static void saveGame() {
        final byte[] data = GameCanvas.saveData;
        try {
            writeByte(data, 0, (byte)8);
            writeByte(data, 2, boolToByte(musicEnabled));
            writeByte(data, 3, boolToByte(bonusUnlocked));
            writeByte(data, 4, boolToByte(tutorialEnabled));
            writeByte(data, 7, (byte)vibrationMode);
            writeByte(data, 5, (byte)lastLevel);
            // Byte 6 is written back unchanged, so its value survives every save.
            writeByte(data, 6, saveData[6]);
            System.arraycopy(rawHeader, 0, data, 58, 12);
            for (int level = 0; level < 12; ++level) {
                writeInt(data, 58 + 12 + (level << 2), levelScores[level]);
            }
            int offset = 0;
            for (int campaign = 0; campaign < 5; ++campaign) {
                writeByte(data, 190 + offset++, boolToByte(campaignUnlocked[campaign]));
                writeByte(data, 190 + offset++, (byte)campaignProgress[campaign]);
                writeByte(data, 190 + offset++, boolToByte(campaignStarted[campaign]));
                writeByte(data, 190 + offset++, boolToByte(campaignCompleted[campaign]));
            }
            try {
                openRecordStore("PanzerGeneral");
                if (GameCanvas.recordStore.getNumRecords() > 0) {
                    GameCanvas.recordStore.setRecord(1, data, 0, data.length);
                }
                else {
                    GameCanvas.recordStore.addRecord(data, 0, data.length);
                }
            }
            catch (RecordStoreException ex) {}
            closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Restores the starting progress; when the argument is true it also saves it at once.
     */
    private static void resetGameData(final boolean saveNow) {
        boolean byte6Set;
        // The byte 6 flag is read before saveData is replaced, so a reset keeps it.
        if (GameCanvas.saveData != null && GameCanvas.saveData[6] != 0) {
            byte6Set = true;
        }
        else {
            byte6Set = false;
        }
        GameCanvas.tutorialEnabled = true;
        GameCanvas.saveData = new byte[210];
        GameCanvas.vibrationMode = 0;
        writeByte(GameCanvas.saveData, 6, boolToByte(byte6Set));
        for (int i = 0; i < 5; ++i) {
            // All five campaigns start unlocked at step 1; campaign 2 is then locked again, and
            // campaign 4 starts at its full length.
            GameCanvas.campaignUnlocked[i] = true;
            GameCanvas.campaignProgress[i] = 1;
            GameCanvas.campaignStarted[i] = false;
            GameCanvas.campaignCompleted[i] = false;
        }
        GameCanvas.campaignUnlocked[1] = true;
        GameCanvas.campaignUnlocked[2] = false;
        GameCanvas.campaignProgress[4] = GameCanvas.campaignLevelCounts[4];
        GameCanvas.levelScores = new int[12];
        GameCanvas.rawHeader = new byte[12];
        GameCanvas.totalScore = 0;
        GameCanvas.lastLevel = 0;
        if (saveNow) {
            saveGame();
        }
    }

    static void playAnimation(final int sheet, final int glyph, final int x, final int y, final int drawState) {
        GameCanvas.sprites[sheet].drawGlyph(glyph, x, y, 0);
    }

    /**
     * Addition binds tighter than the shift, so the sum is shifted: 0x1000 plus a camera posX of
     * 0x0500 gives 0x1500 >> 8 = 21.
     */
    static final int toScreenX(final int x) {
        return x + GameCanvas.camera.posX >> 8;
    }

    /**
     * viewOffsetY is added after the shift, so it is counted in whole pixels.
     */
    static final int toScreenY(final int y) {
        return (y + GameCanvas.camera.posY >> 8) + GameCanvas.viewOffsetY;
    }

    private static void loadAnimation(final int slot, final int entry) {
        final byte[] bytes = readBytes(entry);
        // Data of 20 bytes or fewer leaves the slot unchanged; only the low byte of the
        // animation's flags goes to the loader.
        if (bytes.length > 20) {
            GameCanvas.sprites[slot] = new BitmapFont();
            GameCanvas.sprites[slot].load(bytes, 0, GameCanvas.spriteRefs[slot] & 0xff, 1);
        }
    }

    private static int toCameraX(final int x) {
        return (x << 8) - GameCanvas.camera.posX;
    }

    private static int toCameraY(final int n) {
        // Derives the value from row 126 less viewOffsetY, shifted to fixed point, and then
        // subtracts the camera's posY.
        return (126 - GameCanvas.viewOffsetY << 8) - GameCanvas.camera.posY;
    }

    static void setFlag(final int slot, final int bit) {
        // -1 means no flags set and is turned into 0 before the OR; otherwise setting bit 3 would
        // leave -1 instead of 8.
        if (GameCanvas.spriteRefs[slot] == -1) {
            GameCanvas.spriteRefs[slot] = 0;
        }
        GameCanvas.spriteRefs[slot] |= 1 << bit;
    }

    static void playSound(final int index) {
        // Index -2 and out-of-range indices do nothing, and so does any index while muted, when
        // sound is off, or when no clip is loaded.
        if (!muted && index != -2) {
            if (index >= 0 && index < sounds.length && soundEnabled && sounds[index] != null) {
                lastSoundTime = System.currentTimeMillis();
                sounds[index].play(1, 5);
                // Start of sound 12 is remembered separately; stopSounds clears it.
                if (index == 12) {
                    musicStartTime = lastSoundTime;
                }
            }
        }
    }

    private static void stopSounds() {
        musicStartTime = 0L;
        for (int i = 0; i < sounds.length; ++i) {
            if (sounds[i] != null) {
                sounds[i].stop();
            }
        }
    }

    // Blocks key input for the given time and clears all pending key state.
    private static void lockInput(final int frames) {
        // The lock only grows, so a shorter request never cuts short a longer lock already
        // running.
        if (frames > keyDelay) {
            keyDelay = frames;
        }
        keysHeld = 0;
        keysPressed = 0;
        keysLast = 0;
        keysQueued = 0;
        keysJustReleased = 0;
        keyQueueTail = 0;
        keyQueueSize = 0;
    }

    /**
     * Ignored while input is locked. Otherwise the key's bit is added to the held mask and to the
     * ring buffer.
     */
    protected final void keyPressed(final int keyCode) {
        if (keyDelay > 0) {
            return;
        }
        final int bit = mapKey(keyCode);
        if (gameState == 4 && phase == 0 && (0 & bit) != 0) {
            return;
        }
        keysQueued |= bit;
        keyQueue[keyQueueTail] = bit;
        // The tail wraps with & 0x1f, so 31 goes to 0. Once the size reaches 32 it stays there and
        // each new key overwrites the oldest one.
        keyQueueTail = keyQueueTail + 1 & 0x1f;
        if (keyQueueSize < 32) {
            keyQueueSize++;
        }
    }

    /**
     * Repeats only refresh the held mask and never reach the queue, so holding a key adds a single
     * queue entry.
     */
    protected final void keyRepeated(final int keyCode) {
        if (keyDelay > 0) {
            return;
        }
        final int bit = mapKey(keyCode);
        if (gameState == 4 && phase == 0 && (0 & bit) != 0) {
            return;
        }
        keysQueued |= bit;
    }

    /**
     * Releases are recorded even while input is locked, and they restart the hold timer.
     */
    protected final void keyReleased(final int keyCode) {
        keysJustReleased |= mapKey(keyCode);
        keyHoldTicks = 0;
    }

    // Maps a key code to its input bit.
    private static int mapKey(final int keyCode) {
        // Negative codes other than -11 and -8 are made positive before the switch.
        int code = keyCode;
        if (code < 0 && code != -11 && code != -8) {
            code = -code;
        }
        switch (code) {
            case -11: {
                return 1 << 22;
            }
            case -8: {
                return 8388608;
            }
            case 1: {
                return 1024;
            }
            case 2: {
                return 2048;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 5: {
                return 16384;
            }
            case 6: {
                return 65536;
            }
            case 7: {
                return 32768;
            }
            case 10: {
                return 1048576;
            }
            case 11: {
                return 1 << 21;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            // The digit keys '0' to '9' (codes 48–57) map to bits 0 through 9. The '#' and '*'
            // codes, 35 and 42, get bits 19 and 18.
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 255: {
                return 131072;
            }
            // Unknown codes give 0, which adds nothing when ORed into the masks.
            default: {
                return 0;
            }
        }
    }

    // Copies the selected resource groups out of the packed data and rebuilds the offset table.
    private static void unpackSprites(final byte[] data, final byte[] index, final int[] groups) {
        // The first pass adds up the byte length of each chosen group so the blob can be allocated
        // once. Group 19 is always skipped.
        int total = 0;
        for (int i = 0; i < groups.length; ++i) {
            int group;
            if ((group = groups[i]) == 19) {
                continue;
            }
            // Each index entry is a 16-bit value at byte position index×2, masked to unsigned. A
            // group's length is its end offset minus its start offset.
            total += (readShort(index, GameCanvas.textSectionOffsets[group + 1] << 1) & 0xFFFF) - (readShort(index, GameCanvas.textSectionOffsets[group] << 1) & 0xFFFF);
        }
        final byte[] blob = new byte[total];
        final short[] offsets = new short[688];
        int arrayOffset = 0;
        for (int j = 0; j < groups.length; ++j) {
            int group;
            if ((group = groups[j]) == 19) {
                continue;
            }
            final int start = readShort(index, GameCanvas.textSectionOffsets[group] << 1) & 0xFFFF;
            final int length = (readShort(index, GameCanvas.textSectionOffsets[group + 1] << 1) & 0xFFFF) - start;
            System.arraycopy(data, start, blob, arrayOffset, length);
            for (int k = GameCanvas.textSectionOffsets[group]; k <= GameCanvas.textSectionOffsets[group + 1]; ++k) {
                // Rebases every offset in the group to its new place. A group starting at 5000 and
                // copied to 1200 turns entry 5100 into 1300.
                offsets[k] = (short)((readShort(index, k << 1) & 0xFFFF) - (start - arrayOffset));
            }
            arrayOffset += length;
        }
        GameCanvas.textData = blob;
        GameCanvas.textIndex = offsets;
    }

    /**
     * Returns a copy of resource id, bounded by its own offset and the next one; unpackSprites must
     * have filled offsets and textData first.
     */
    private static byte[] getResource(final int id) {
        final int start = GameCanvas.textIndex[id] & 0xFFFF;
        final int end = GameCanvas.textIndex[id + 1] & 0xFFFF;
        final byte[] array = new byte[end - start];
        System.arraycopy(GameCanvas.textData, start, array, 0, end - start);
        return array;
    }

    private static String bytesToString(final byte[] bytes) {
        try {
            // Uses the platform's default encoding; any failure gives null.
            return new String(bytes);
        }
        catch (Exception ex) {
            return null;
        }
    }

    protected final void startGame() {
        // A non-negative state means the game is already running, so a second call does nothing.
        if (gameState >= 0) {
            return;
        }
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
        final long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            // Seeding from the clock gives a different random sequence each run.
            random = new Random(currentTimeMillis);
        }
        else {
            random.setSeed(currentTimeMillis);
        }
        // The state is set before the thread starts; otherwise run would see a negative state and
        // exit at once.
        gameState = 0;
        new Thread(this).start();
    }

    public final void sizeChanged(final int width, final int height) {
    }

    private void showCanvas() {
        if (GameCanvas.display.getCurrent() != this) {
            GameCanvas.display.setCurrent(this);
        }
    }

    protected final void requestExit() {
        // The frame loop sees this at its next check, then frees the back buffer and destroys the
        // MIDlet.
        gameState = -1;
    }

    public final void run() {
        try {
            this.showCanvas();
            GameCanvas.isPainting = false;
            while (gameState >= 0) {
                this.repaint();
                this.serviceRepaints();
                // Clamping to the present stops a clock that jumped backwards from producing a
                // negative elapsed time and an oversized sleep.
                this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
                try {
                    // Sleeps for whatever is left of the frame, at least 1 ms: a 30 ms frame
                    // sleeps 41 ms, and a 100 ms frame sleeps 1 ms.
                    Thread.sleep(Math.max(1L, GameCanvas.frameDelayMs - (System.currentTimeMillis() - this.lastFrameTime)));
                }
                catch (Exception ex) {}
                this.lastFrameTime = System.currentTimeMillis();
            }
        }
        catch (Exception ex2){
            // Any error in the loop ends the game rather than leaving the thread stuck.
            gameState = -1;
        }
        backBuffer = null;
        backGraphics = null;
        System.gc();
        // Cleanup runs after both a normal exit and an error, then asks the platform to end the
        // MIDlet.
        midlet.notifyDestroyed();
    }

    /*
     * The menu system. Each row of menus is one menu: the left and right soft-key texts, the title
     * text, the layout flags, then a text id and a flag word for each item. Item -1 is the title
     * with the layout flags, -2 the left soft key and -3 the right one. Item flag 1 locks an item and
     * flag 2 hides it; flag 32 makes the item a frame of the sheet its value names. Layout flag 64
     * shows the items as lines of text that are not chosen, 4 and 8 draw the menu as a box over
     * the screen. The high 16 bits of a flag word hold a number: the page count of a paged menu,
     * the frame of an image item, and the state a prompt's answer leads to.
     */

    private static int getMenuItem(int menu, int item) {
        return menus[menu][item == -3 ? 1 : item == -2 ? 0 : 4 + (item << 1)];
    }

    private static void setItemValue(int menu, int item, int value) {
        menus[menu][item == -3 ? 1 : item == -2 ? 0 : 4 + (item << 1)] = value;
    }

    private static int getItemCount(int menu) {
        return menus[menu].length - 4 >> 1;
    }

    private static boolean hasItemFlag(int menu, int item, int flag) {
        return (menus[menu][5 + (item << 1)] & flag) != 0;
    }

    private static void setItemFlag(int menu, int item, int flag, boolean set) {
        if (set) {
            menus[menu][5 + (item << 1)] |= flag;
        } else {
            menus[menu][5 + (item << 1)] &= ~flag;
        }
    }

    private static void setItemFlagByValue(int menu, int value, int flag, boolean set) {
        for (int i = 0; i < getItemCount(menu); i++) {
            if (getMenuItem(menu, i) == value) {
                setItemFlag(menu, i, flag, set);
            }
        }
    }

    private static void replaceItemValue(int menu, int oldValue, int newValue) {
        for (int i = 0; i < getItemCount(menu); i++) {
            if (getMenuItem(menu, i) == oldValue) {
                setItemValue(menu, i, newValue);
            }
        }
    }

    // Stores a number in the high 16 bits of an item's flag word; item -1 is the menu's own word.
    private static void expandMenu(int menu, int item, int value) {
        menus[menu][5 + (item << 1)] = menus[menu][5 + (item << 1)] & 0xffff | value << 16;
    }

    private static int getMenuAction(int menu, int item) {
        return menus[menu][5 + (item << 1)] >> 16;
    }

    // The yes/no prompt: menu 6 with the question as its title, answered in state 5.
    private static void setMenuItem(int text, int yesState, int noState) {
        setItemValue(6, -1, text);
        expandMenu(6, 0, yesState);
        expandMenu(6, 1, noState);
        setState(5);
    }

    // Places a menu: one line per item under its title, in a box for prompts and in-game menus.
    private static void initMenu(int menu) {
        menuLayoutIndex = menu;
        menuLineHeight = activeBank.getLineHeight() + 4;
        menuX = 4;
        menuWidth = 120;
        menuTop = menus[menu][2] == 22 ? 4 : 8 + menuLineHeight;
        menuHeight = 136 - menuTop;
        if ((menus[menu][3] & 12) != 0) {
            int count = 0;
            for (int i = 0; i < getItemCount(menu); i++) {
                if (!hasItemFlag(menu, i, 2)) {
                    count++;
                }
            }
            menuHeight = count * menuLineHeight;
            menuTop = 140 - menuHeight >> 1;
            if (menus[menu][2] != 22) {
                menuTop += menuLineHeight >> 1;
            }
        }
    }

    // Makes a menu the current one: its place, its soft keys and a cursor on an item that can be
    // chosen.
    private static void layoutMenu(int menu) {
        initMenu(menu);
        updateSoftKeys(menus[menu][0], menus[menu][1]);
        int count = getItemCount(menu);
        if (menuCursor[menu] >= count) {
            menuCursor[menu] = 0;
        }
        for (int i = 0; i < count && (menus[menu][3] & 64) == 0 && hasItemFlag(menu, menuCursor[menu], 3); i++) {
            menuCursor[menu] = (menuCursor[menu] + 1) % count;
        }
        redrawFlags = 63;
    }

    /**
     * Moves the cursor with up and down (left and right turn the pages of a paged menu) and
     * returns the text id of the item chosen with fire, 5 or the left soft key, -2 for the right
     * soft key when the menu has one, or -1.
     */
    private static int updateMenu(int menu) {
        int pages = menus[menu][3] >>> 16;
        if (pages > 1) {
            if ((keysPressed & 0x1010) != 0 && pageIndex > 0) {
                pageIndex--;
                redrawFlags = 63;
            }
            if ((keysPressed & 0x2040) != 0 && pageIndex < pages - 1) {
                pageIndex++;
                redrawFlags = 63;
            }
        }
        if ((keysPressed & 0x408000) != 0 && menus[menu][1] != 22) {
            return -2;
        }
        int count = getItemCount(menu);
        if ((menus[menu][3] & 64) != 0 || count == 0) {
            return (keysPressed & 0x814020) != 0 && count > 0 ? getMenuItem(menu, 0) : -1;
        }
        int step = (keysPressed & 0x404) != 0 ? count - 1 : (keysPressed & 0x900) != 0 ? 1 : 0;
        if (step != 0) {
            int item = menuCursor[menu];
            do {
                item = (item + step) % count;
            } while (item != menuCursor[menu] && hasItemFlag(menu, item, 3));
            menuCursor[menu] = item;
            redrawFlags |= 1;
        }
        if ((keysPressed & 0x814020) != 0 && !hasItemFlag(menu, menuCursor[menu], 3)) {
            return getMenuItem(menu, menuCursor[menu]);
        }
        return -1;
    }

    // Draws the current page of a menu with its title and items; the chosen item is highlighted.
    private static void drawMenu(int menu) {
        if (menus[menu][3] >>> 16 > 1) {
            menu += pageIndex;
        }
        int[] row = menus[menu];
        initMenu(menu);
        graphics.setClip(0, 0, 128, 140);
        if ((row[3] & 12) != 0) {
            int top = row[2] == 22 ? menuTop - 4 : menuTop - menuLineHeight - 6;
            drawMessageBox(128, menuTop + menuHeight + 4 - top, top);
        } else {
            drawBackground(0, 0, 128, 140);
        }
        if (row[2] != 22) {
            activeBank.setCurrentSet(1);
            activeBank.drawTextBytes(getResource(row[2]), 64, menuTop - menuLineHeight - 2, 17);
        }
        int y = menuTop;
        for (int i = 0; i < getItemCount(menu); i++) {
            int flags = row[5 + (i << 1)];
            if ((flags & 2) != 0) {
                continue;
            }
            if ((flags & 32) != 0) {
                if (sprites[row[4 + (i << 1)]] != null) {
                    sprites[row[4 + (i << 1)]].drawFrame(flags >>> 16, 64, y, 0);
                }
            } else {
                boolean chosen = (row[3] & 64) == 0 && i == menuCursor[menu];
                if (chosen) {
                    graphics.setColor(0x305080);
                    graphics.fillRect(menuX, y - 2, menuWidth, menuLineHeight);
                }
                if ((flags & 1) != 0) {
                    graphics.setColor(0x808080);
                    graphics.fillRect(menuX + 2, y + 2, 4, 4);
                }
                activeBank.setCurrentSet(chosen ? 1 : 0);
                activeBank.drawTextBytes(getResource(row[4 + (i << 1)]), 64, y, 17);
            }
            y += menuLineHeight;
        }
        activeBank.setCurrentSet(0);
    }

    /**
     * The in-game overlay: while a message is shown, fire, 5 or the left soft key closes it and
     * returns to play.
     */
    private static void updateMenu() {
        if ((keysPressed & 0x814020) != 0) {
            resetSelection();
            dirtyFlags = -1;
        }
    }

    // The soft keys are Commands labelled with the two texts; text 22 means no key.
    private static void updateSoftKeys(int left, int right) {
        if (left == leftSoftLabel && right == rightSoftLabel) {
            return;
        }
        leftSoftLabel = left;
        rightSoftLabel = right;
        Displayable screen = display.getCurrent();
        if (leftCommand != null) {
            screen.removeCommand(leftCommand);
        }
        if (rightCommand != null) {
            screen.removeCommand(rightCommand);
        }
        // MicroEmulator's device puts BACK commands on the left soft key and OK commands on the right.
        leftCommand = left == 22 ? null : new Command(new String(getResource(left)), Command.BACK, 1);
        rightCommand = right == 22 ? null : new Command(new String(getResource(right)), Command.OK, 1);
        if (leftCommand != null) {
            screen.addCommand(leftCommand);
        }
        if (rightCommand != null) {
            screen.addCommand(rightCommand);
        }
    }

    // A soft-key Command arrives as the key it stands for.
    public final void commandAction(Command command, Displayable displayable) {
        int keyCode = command == leftCommand ? -6 : -7;
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    // A framed box of the given size, centred across the screen, with its top at y.
    private static void drawMessageBox(int width, int height, int y) {
        int x = 128 - width >> 1;
        graphics.setColor(0x101828);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    // Fills the area with the menu background, a gradient from top to bottom.
    private static void drawBackground(int x, int y, int width, int height) {
        fillGradient(x, y, width, height, 0, 140, gradientColors[1][0], gradientColors[1][1]);
    }

    private static void drawGradientBox(int x, int y, int width, int height, int topColor, int bottomColor) {
        fillGradient(x, y, width, height, y, y + height, topColor, bottomColor);
    }

    /**
     * Fills a rectangle row by row with a colour that runs from color1 at row from to color2 at row
     * to; rows outside that range take the nearer end colour.
     */
    private static void fillGradient(int x, int y, int width, int height, int from, int to, int color1, int color2) {
        int span = to - from > 0 ? to - from : 1;
        for (int row = y; row < y + height; row++) {
            int t = row < from ? 0 : row > to ? to - from : row - from;
            graphics.setColor((color1 >> 16 & 0xff) + ((color2 >> 16 & 0xff) - (color1 >> 16 & 0xff)) * t / span,
                    (color1 >> 8 & 0xff) + ((color2 >> 8 & 0xff) - (color1 >> 8 & 0xff)) * t / span,
                    (color1 & 0xff) + ((color2 & 0xff) - (color1 & 0xff)) * t / span);
            graphics.fillRect(x, row, width, 1);
        }
    }

    // The level-loading screen: the box, the bar over the 37 loading steps and the loading text.
    private static void paintLoading() {
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 140);
        drawMessageBox(128, 108, 16);
        drawProgress(stateTick, 37);
        auxTileSet.setCurrentSet(0);
        auxTileSet.drawTextBytes(getResource(168), 64, 111, 3);
    }

    // Turns sound on or off from the menus; the setting is saved at once.
    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        if (!soundEnabled) {
            stopSounds();
        }
        applySettings();
    }

    // Copies the live sound setting into the saved one and writes the record.
    private static void applySettings() {
        musicEnabled = soundEnabled;
        saveGame();
    }

    // Starts the music clip, 12, with the given loop count and volume while sound is on.
    private static void playMusic(int loop, int volume) {
        if (soundEnabled && sounds[12] != null) {
            sounds[12].play(loop, volume);
            musicStartTime = System.currentTimeMillis();
        }
    }

    /*
     * The flow of a battle: the start of each turn, the end of the battle with the progress it
     * earns, the way out of a level, the end-of-campaign scene, and the small helpers the loaders
     * and the grid use.
     */

    // Starts the turn of the side now moving: trigger regions may fire again, the units' hit
    // marks are cleared, and the side gets its moves and two shots.
    private static void startTurn() {
        for (int i = 0; i < spriteSlots.length; i++) {
            if (spriteSlots[i] != null && spriteSlots[i].kind == 9) {
                spriteSlots[i].flags &= ~0x4000;
            }
        }
        resetUnitStates();
        heroKills = 0;
        shotsLeft = 2;
    }

    /**
     * Ends the battle and opens the result panel. A won campaign level that was the furthest
     * reached unlocks the next one; winning the last level completes the campaign and queues its
     * closing scene. Quick battles earn no progress.
     */
    private static void endBattle(boolean won, int team) {
        levelWon = won;
        int last = campaignFirstLevel[campaignIndex] + campaignProgress[campaignIndex] - 1;
        if (won && difficulty != 2 && levelIndex == last) {
            if (campaignProgress[campaignIndex] < campaignLevelCounts[campaignIndex]) {
                campaignProgress[campaignIndex]++;
            } else if (campaignIndex != 3) {
                campaignCompleted[campaignIndex] = true;
                currentCommand = 83;
            }
        }
        setScreenState(11);
    }

    // Leaves the level over five frames: the record is saved and the battle data released, then
    // the screen chosen at the end of the battle opens, or the closing scene of a campaign.
    private static void updateLevelEnd() {
        if (stateTick == 1) {
            saveGame();
        } else if (stateTick == 2) {
            releaseBattleData();
        } else if (stateTick >= 5) {
            setState(returnScreen >= 0 ? returnScreen : 26);
        }
    }

    /**
     * The end-of-campaign scene: its effects (scene 83) run until fire, 5 or the left soft key,
     * then the campaign's closing text (scene 84) shows until the next such key returns to the
     * main menu.
     */
    private static void updateCutscene() {
        if (gameState != 27 || (currentCommand != 83 && currentCommand != 84)) {
            return;
        }
        if ((keysPressed & 0x814020) != 0) {
            if (currentCommand == 83) {
                currentCommand = 84;
            } else {
                currentCommand = -1;
                setState(12);
                return;
            }
        }
        if (currentCommand == 84) {
            graphics.setClip(0, 0, 128, 140);
            drawMessageBox(128, 60, 40);
            activeBank.setCurrentSet(0);
            activeBank.wrapAndDraw(getResource(129 + campaignIndex), 64, 70, 3, 120, -1);
        }
    }

    // Each campaign begins where the levels of the ones before it end.
    private static void updateCampaigns() {
        for (int i = 1; i < campaignFirstLevel.length; i++) {
            campaignFirstLevel[i] = campaignFirstLevel[i - 1] + campaignLevelCounts[i - 1];
        }
    }

    // Plays the current level again from its start.
    private static void restartLevel() {
        restartRequested = false;
        levelRating = levelIndex;
        setState(16);
    }

    // True once every object a special weapon dropped (template rows from 34 on) is done.
    private static boolean specialFinished() {
        for (int i = 0; i < spriteCount; i++) {
            if (allSprites[i].kind == 16 && allSprites[i].attributes[1] >= 34 && (allSprites[i].attributes[1] != 36 || !allSprites[i].hasFlag(64))) {
                return false;
            }
        }
        return true;
    }

    // The special points and their bar are drawn again on the next frame.
    private static void refreshSpecialBar() {
        dirtyFlags |= 0x10;
    }

    // Once the music has played its 12720 ms, a later suspension no longer starts it again.
    private static void updateAudio() {
        if (musicStartTime != 0L && currentTime - musicStartTime >= 12720L) {
            musicStartTime = 0L;
        }
    }

    // Shows the message of a scripted event in the message bar; false while another message is
    // showing or play is not in its normal phase.
    static boolean triggerEvent(int textId) {
        if (msgIndex >= 0 || phase != 0) {
            return false;
        }
        setMenuPosition(textId);
        return true;
    }

    // Keeps an event that could not show its message until advanceEvents finds the bar free.
    static void queueScriptEvent(int textId, int code, int from, int to) {
        queuedEvent = textId;
    }

    static void advanceEvents() {
        if (queuedEvent >= 0 && triggerEvent(queuedEvent)) {
            queuedEvent = -1;
        }
    }

    // An event takes over from the player: keys held when it starts are dropped.
    static void beginEvent() {
        lockInput(2);
    }

    // Clears the scripted state of the last level before a new level script is read.
    private static void resetTriggers() {
        GameUnit.deathQueueHead = 0;
        GameUnit.deathQueueTail = 0;
        queuedEvent = -1;
        noiseHead = 0;
        noiseTail = 0;
        counters = new int[24];
    }

    static void occupyTile(int tile) {
        tileFlags[tile] = (byte) (tileFlags[tile] | 0x4);
    }

    /**
     * canPlace, with or without its test of the two corner tiles of a diagonal step; without it
     * only the destination counts, which canPlace tests when the step starts on that tile.
     */
    static boolean isPathClear(GameUnit unit, int fromX, int fromY, int x, int y, boolean corners) {
        return corners ? canPlace(unit, fromX, fromY, x, y) : canPlace(unit, x, y, x, y);
    }

    // Whether a unit stands on the cursor's tile: within 16 pixels across and 8 down.
    static boolean canTarget(GameUnit cursor, GameUnit unit) {
        int dx = unit.posX - cursor.posX;
        int dy = unit.posY - cursor.posY;
        return (dx >= 0 ? dx : -dx) < 4096 && (dy >= 0 ? dy : -dy) < 2048;
    }

    // Index of the unit itself in spriteSlots, or -1.
    static int buildingIndexOf(GameUnit unit) {
        for (int i = 0; i < spriteSlots.length; i++) {
            if (spriteSlots[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    static int layerOf(GameUnit owner) {
        return owner == null ? -1 : owner.uid;
    }

    // This version changes no damage.
    static int adjustDamage(GameUnit target, int damage, int fromX, int fromY, int toX, int toY, int action) {
        return damage;
    }

    static void setShake(int frames) {
        shakeTimer = frames;
    }

    static int currentShake() {
        return shakeTimer;
    }

    /**
     * 0 when the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) do not meet, -1 when they are
     * parallel and overlap, 1 when they cross; the crossing point is then left in hitX and hitY.
     */
    static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (Math.max(x1, x2) < Math.min(x3, x4) || Math.max(x3, x4) < Math.min(x1, x2)
                || Math.max(y1, y2) < Math.min(y3, y4) || Math.max(y3, y4) < Math.min(y1, y2)) {
            return 0;
        }
        int ax = x2 - x1;
        int ay = y2 - y1;
        int bx = x3 - x4;
        int by = y3 - y4;
        int alpha = by * (x1 - x3) - bx * (y1 - y3);
        int beta = ax * (y1 - y3) - ay * (x1 - x3);
        int denominator = ay * bx - ax * by;
        if (denominator > 0 ? alpha < 0 || alpha > denominator || beta < 0 || beta > denominator
                : alpha > 0 || alpha < denominator || beta > 0 || beta < denominator) {
            return 0;
        }
        if (denominator == 0) {
            return -1;
        }
        hitX = x1 + ax * alpha / denominator;
        hitY = y1 + ay * alpha / denominator;
        return 1;
    }

    // The info box for a unit or object near the cursor, as paintGame draws it, at x, y.
    static void drawTargetInfo(int x, int y, GameUnit target) {
        graphics.setColor(0);
        graphics.fillRect(x, y, 51, 23);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, 51, 23);
        auxTileSet.setCurrentSet(0);
        if (target.kind == 16) {
            int[] icon = iconTable[target.attributes[6]];
            drawLabel(icon[0], x + 7, y + 15, "" + icon[1]);
        } else {
            drawLabel(0, x + 5, y + 7, "" + target.attributes[8]);
            drawLabel(2, x + 5, y + 19, "" + target.getPower(null));
            drawLabel(1, x + 30, y + 7, "" + target.getSpareAmount(0));
        }
    }

    /**
     * One loading step per frame for the sheet slots from 154: the images of the sheet a slot
     * holds are built; past the last slot the title image and the sheets it marks are loaded.
     */
    private static void loadNextSprite() {
        if (msgIndex < 161) {
            if (sprites[msgIndex] != null) {
                sprites[msgIndex].buildImages(0, 0, -1, -1);
            }
        } else {
            prepareLoadingScreen();
        }
    }

    private static byte boolToByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * Takes a link slot from the free list for the unit and puts it in front of the list that
     * starts at head; returns the slot, the list's new head. An empty free list first creates the
     * pool of 64 slots, or grows it by half.
     */
    private static short insertIntoCell(GameUnit unit, short head) {
        if (freeHead == -1) {
            int old = cacheScreens == null ? 0 : cacheScreens.length;
            int size = old == 0 ? 64 : old * 384 >> 8;
            GameUnit[] units = new GameUnit[size];
            short[] links = new short[size];
            if (old > 0) {
                System.arraycopy(cacheScreens, 0, units, 0, old);
                System.arraycopy(nextLinks, 0, links, 0, old);
            }
            for (int i = old; i < size - 1; i++) {
                links[i] = (short) (i + 1);
            }
            links[size - 1] = -1;
            freeHead = (short) old;
            cacheScreens = units;
            nextLinks = links;
        }
        short slot = freeHead;
        freeHead = nextLinks[slot];
        cacheScreens[slot] = unit;
        nextLinks[slot] = head;
        return slot;
    }
}
