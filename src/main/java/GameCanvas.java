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
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Registers itself as its own CommandListener in the constructor. Because the state is static, a
 * second instance would share and overwrite the same fields as the first.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Six rows of two colour values each, set in the static block.
     */
    private static int[][] gradientColors;
    private static int pressedKey;
    private static SpriteSheet[] spriteSheets;
    private static SpriteSheet fontSheet;
    private static SpriteSheet smallFontSheet;
    private static int loadStep;
    private static boolean firstRun;
    /**
     * Both version strings start with the same placeholder text until something replaces them.
     */
    private static String appVersion;
    private static String savedVersion;
    /**
     * Names the standard MIDP application-descriptor attribute that holds the suite's version.
     */
    private static String versionProperty;
    static int loadProgress;
    private static boolean paused;
    private static int footstepSound;
    private static boolean soundEnabled;
    private static long startTime;
    private static int frameDelayMs;
    private static long frameTimer;
    private static long pauseTime;
    private static long elapsedTime;
    private static Image splashImage;
    /**
     * Written only by recordError, and only while it is still null, so it keeps the first failure
     * reported.
     */
    private static Exception lastError;
    private static String lastErrorMessage;
    private static Image screenBuffer;
    private static Graphics screenGraphics;
    private static Graphics overlayGraphics;
    private static boolean needsRepaint;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    private static int waitForSave;
    public static int viewX;
    public static int viewY;
    private static int viewStep;
    public static int viewWidth;
    private static boolean scrolling;
    public static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static GameObject selectedUnit;
    private static GameObject[] units;
    private static int unitCount;
    private static int enemyCount;
    private static long lastTick;
    private static long tickTime;
    private static GameObject targetUnit;
    private static int selectedIndex;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTileX;
    private static int hoverIndex;
    private static int cursorTileY;
    private static byte[] mapData;
    private static int[][] explosions;
    private static int explosionCount;
    private static GameObject[] projectiles;
    private static int[] tileFlags;
    private static int projectileCount;
    static int[][] pathGrid;
    private static int[] tileRemap;
    static int[][] costGrid;
    private static int mapColumns;
    private static boolean mapLoaded;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static int mapRows;
    public static int tileWidth;
    private static int tileCount;
    public static int tileHeight;
    private static boolean fogEnabled;
    static boolean playerTurn;
    static boolean enemyTurn;
    static boolean turnEnded;
    private static boolean victory;
    private static boolean defeat;
    static int turnNumber;
    static int missionIndex;
    static int difficulty;
    private static int missionTimer;
    static int score;
    private static byte[] missionData;
    private static int objectiveCount;
    private static int objectivesDone;
    private static byte[][] difficultyTable;
    private static int lastObjective;
    public static int money;
    public static int reinforcements;
    public static int supplyPoints;
    private static int[] specialCharges;
    private static byte[] saveData;
    private static byte[] optionsData;
    static int[][] unitStats;
    static int[][] weaponStats;
    static int[][][] unitAnimations;
    private static byte[] directionSignX;
    private static byte[] directionSignY;
    public static final int[][] spriteDimensions;
    public static final int[] unitFrameCounts;
    private static int[] unitCosts;
    private static int[][] unitOffsets;
    private static short[] frameIndices;
    private static byte[] frameWidths;
    private static byte[] frameHeights;
    private static short[] frameOffsetsX;
    private static short[] frameOffsetsY;
    public static byte[] spriteData;
    private static int spriteCount;
    private static int animationTick;
    public static GameObject[] playerUnits;
    public static int playerUnitCount;
    private static int activeUnitIndex;
    public static GameObject commander;
    public static GameObject headquarters;
    public static int buildingCount;
    public static GameObject[] buildings;
    public static int kills;
    public static int losses;
    public static int shotsFired;
    public static int shotsHit;
    public static int unitsBuilt;
    public static long missionTime;
    private static int[] unitQueue;
    private static GameObject[] enemyUnits;
    private static GameObject[] neutralUnits;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnTypes;
    private static int[] spawnDelays;
    public static int[] spawnCounts;
    private static int spawnIndex;
    private static int waveNumber;
    private static boolean waveActive;
    private static int waveTimer;
    private static boolean attackMode;
    public static GameObject focusUnit;
    private static GameObject hoverUnit;
    private static boolean showRange;
    private static int rangeUnitIndex;
    private static boolean showPath;
    static boolean showGrid;
    private static int pathLength;
    private static GameObject[] selectionGroup;
    private static int selectionCount;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    private static int dragTimer;
    /**
     * Gates clampScroll: while this is false, the camera offsets are left unclamped.
     */
    private static boolean fireHeld;
    static boolean autoScroll;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean scrollLocked;
    static int cameraX;
    static int cameraY;
    private static int followUnitIndex;
    private static int shakeTimer;
    private static boolean shaking;
    private static boolean[] specialAvailable;
    private static boolean[] specialActive;
    private static boolean[] specialReady;
    private static int[] specialCooldowns;
    private static int[] specialCosts;
    private static int[] directionBase;
    private static int activeSpecial;
    static int specialTargetX;
    private static int specialTargetY;
    private static int specialTimer;
    private static int specialStep;
    private static boolean specialAiming;
    private static GameObject specialMarker;
    /**
     * clampScroll reads and writes its offsetX and offsetY as 8.8 fixed-point values. It must be
     * non-null whenever fireHeld is true, or clampScroll throws a NullPointerException.
     */
    private static GameObject camera;
    private static int flareX;
    private static int flareY;
    private static long flareStart;
    private static long flareEnd;
    private static int flareRadius;
    private static boolean flareActive;
    private static boolean paradropActive;
    static boolean artilleryActive;
    static boolean airstrikeActive;
    private static boolean garrisonMode;
    private static int garrisonX;
    private static int garrisonY;
    private static int garrisonSize;
    private static int garrisonCount;
    private static boolean ungarrisonMode;
    private static int buildingIndex;
    private static GameObject garrisonBuilding;
    private static int garrisonTimer;
    static int visibleTiles;
    /**
     * Viewport size in pixels that clampScroll subtracts from the map size; both dimensions
     * default to 128 in the static block.
     */
    private static int clipWidth;
    private static int clipHeight;
    private static GameObject[] visibleObjects;
    private static int visibleCount;
    public static int[] sortKeys;
    public static int[] sortOrder;
    private static int[] drawX;
    private static int[] drawY;
    private static int[] drawFrames;
    private static int[] drawFlags;
    private static int[] drawLayers;
    public static int[] drawColors;
    public static int drawCount;
    public static boolean nightMode;
    private static boolean minimapVisible;
    public static int minimapX;
    private static int minimapScale;
    public static int minimapY;
    private static long messageStart;
    private static long messageDuration;
    private static int messageId;
    private static boolean messageVisible;
    private static boolean hintVisible;
    private static boolean tutorialActive;
    public static boolean skipTutorial;
    private static boolean menuOpen;
    private static boolean confirmOpen;
    private static int menuSelection;
    private static boolean menuChanged;
    private static boolean menuLocked;
    private static int[] menuItems;
    public static boolean inGameMenu;
    private static int menuItemCount;
    private static boolean menuScrolling;
    private static int[] menuIcons;
    private static int menuTop;
    private static GameObject menuUnit;
    private static int menuTimer;
    private static boolean infoPanelVisible;
    private static int infoPanelX;
    private static int infoPanelY;
    static int infoPanelWidth;
    private static int infoPanelHeight;
    private static int textScroll;
    private static int textLines;
    private static int textWidth;
    private static int textHeight;
    private static SpriteSheet textFont;
    private static boolean textDirty;
    private static int textColor;
    private static int textStyle;
    private static GameObject tooltipUnit;
    public static GameObject lastAttacker;
    private static int alertCount;
    private static int[] alertTypes;
    private static int alertIndex;
    private static boolean alertBlink;
    public static boolean cheatsEnabled;
    public static int cheatCode;
    private static boolean vibrationEnabled;
    private static int vibrationTime;
    private static int soundVolume;
    private static int musicVolume;
    private static boolean musicEnabled;
    private static int currentTrack;
    public static int[] rankThresholds;
    static int[] rankBonuses;
    private static boolean rankChanged;
    private static int newRank;
    private static byte[] medalData;
    static byte[] medalFlags;
    private static byte[] campaignProgress;
    static int mapOriginX;
    static int mapOriginY;
    /**
     * Map size in pixels; clampScroll uses it together with clipWidth and clipHeight to derive the
     * lowest allowed camera offset.
     */
    static int mapWidth;
    static int mapHeight;
    private static int levelCount;
    private static boolean[] levelUnlocked;
    private static int[] levelTextIds;
    private static int levelSelection;
    private static int[] textOffsets;
    private static long loadStart;
    private static int loadingBarWidth;
    private static int loadingBarHeight;
    private static short[] resourceIds;
    private static byte[] resourceLoaded;
    private static int loadingResource;
    private static int loadedCount;
    private static boolean loadingDone;
    private static boolean loadingFailed;
    private static boolean loadingStarted;
    private static int pendingState;
    private static int stateTimer;
    private static boolean stateChanged;
    private static boolean stateEntered;
    private static boolean transitionActive;
    private static boolean fadeIn;
    private static int transitionTarget;
    private static boolean clearScreen;
    private static int popupId;
    private static int[][] menuLayouts;
    private static int menuLayoutIndex;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuLineHeight;
    private static int menuVisibleLines;
    /**
     * Holds one entry per menuLayouts row and is sized from it in the static block; pauseGame
     * writes entries 1 and 6 directly.
     */
    private static int[] menuCursor;
    private static int menuDepth;
    private static int animFrame;
    private static int leftSoftLabel;
    private static int rightSoftLabel;
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * The eight body directions are consecutive values starting at directionBase[0], and the eight
     * turret directions start at directionBase[1]. The static block assigns them.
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
    private static int directionCount;
    private static short currentSoundId;
    static GameObject[] effects;
    static short[] effectFrames;
    private static short[] effectTimers;
    private static GameObject[] smokeParticles;
    private static GameObject[] debris;
    private static int smokeCount;
    private static int debrisCount;
    static int effectCount;
    private static int boundsMinX;
    private static int boundsMaxX;
    private static int boundsMinY;
    private static int boundsMaxY;
    private static GameObject[] mapObjects;
    private static int mapObjectCount;
    private static GameObject[] allObjects;
    static int allObjectCount;
    static GameObject[] trees;
    private static byte[] soundPriorities;
    private static boolean musicAllowed;
    static byte[] soundQueue;
    private static boolean effectsAllowed;
    private static long soundStart;
    private static AudioClip[] audioClips;
    private static long soundEnd;
    private static int currentClip;
    private static int queuedClip;
    private static int clipLoops;
    private static int clipVolume;
    private static int clipPriority;
    private static int vibrationLevel;
    private static int soundFlags;
    private static int[] keyBuffer;
    private static int keyBufferHead;
    private static int keyBufferTail;
    private static int[] textSectionOffsets;
    private static byte[] textData;
    private static short[] textIndex;
    /**
     * Static and initially null, separate from the per-instance backGraphics below.
     */
    private static Graphics graphics = null;
    static int gameState;
    private static long stateStartTime;
    private static Display display;
    private static boolean running;
    private static MIDlet midlet;
    /**
     * Static field initializers run in textual order before the static block, so this value is
     * already set when the block executes.
     */
    private static int frameDuration = 71;
    /**
     * Per-instance and seeded in the constructor with the same timestamp as lastRenderTime.
     */
    private long lastFrameTime;
    /**
     * Per instance, unlike the static screenBuffer and screenGraphics.
     */
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    private static int frameCount;
    private static long lastRenderTime;
    private static int lastFrameMs;
    private static int totalFrameMs;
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
    private static int[] sinTable;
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
    private static String mediaBaseUrl;
    private static InputStream resourceStream;
    private static int streamOffset;
    private static short blockBase;
    private static int[] blockSizes;
    private static short blockCount;
    private static short[] blockIdx;
    private static int nextResourceIndex;
    private static byte[] fileReadBuffer;
    /**
     * Explicitly starts at 0.
     */
    private static int fileHeaderOffset = 0;
    private static RecordStore fileStore;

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
        firstRun = true;
        appVersion = "x.x.x";
        savedVersion = "x.x.x";
        versionProperty = "MIDlet-Version";
        loadProgress = 0;
        paused = false;
        // Starts at -1; pauseGame sets it to 2 in one case.
        footstepSound = -1;
        pauseTime = -1L;
        splashImage = null;
        int[] debugColors = {16711680, 65280, 255, 16776960, 16711935, 65535, 8323072, 32512, 127, 8355584, 8323199, 32639,
                16777215, 8355711};
        needsRepaint = true;
        // -1 is never a valid array index, so neither selection points at an entry at start-up.
        selectedIndex = -1;
        hoverIndex = -1;
        // Fixed capacity of 20 entries, each three ints wide.
        explosions = new int[20][3];
        int[] translucentColors = {Integer.MIN_VALUE, -2141891243, -2136298838, -2130706433, -2130771968, -2139095040, -2130706688,
                -2139062272, -2147418368, -2147450880, -2147418113, -2147450752, -2147483393, -2147483520, -2130771713,
                -2139094912};
        // Every index maps to itself except 24, 25, 36, 37 and 39, which hold -1. The table has 43
        // entries, indices 0 to 42.
        tileRemap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, -1, -1, 26,
                27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, 38, -1, 40, 41, 42};
        // Eight rows of three bytes each; the values in every row rise from left to right.
        difficultyTable = new byte[][]{{50, 75, 100}, {3, 8, 16}, {2, 4, 6}, {2, 3, 4}, {3, 5, 8}, {1, 3, 5}, {1, 3, 5}, {1, 2, 3}};
        lastObjective = -1;
        // Sized 4, while the specialAvailable, specialActive, specialReady, specialCooldowns and
        // specialCosts arrays below are sized 5.
        specialCharges = new int[4];
        saveData = null;
        optionsData = null;
        // Parallel 16-entry tables. Both hold -2 at index 10, and the rest of their entries are 1
        // or -1.
        directionSignX = new byte[]{1, 1, 1, 1, -1, -1, -1, -1, 1, 1, -2, 1, 1, 1, 1, 1};
        directionSignY = new byte[]{1, 1, 1, 1, -1, 1, 1, -1, 1, 1, -2, 1, -1, 1, 1, 1};
        // The final modifier fixes only the array reference; the four width and height pairs
        // inside can still be changed.
        spriteDimensions = new int[][]{{284, 512}, {284, 512}, {512, 256}, {512, 256}};
        // One frame count for each of 13 entries.
        unitFrameCounts = new int[]{12, 14, 11, 11, 14, 14, 12, 14, 14, 14, 14, 14, 14};
        String[] actionNames = {"none                ", "rotate              ", "move_with_targeting ", "move                ",
                "shoot               ", "special_artillery   ", "unit_fire           ", "special_paradrop    ",
                "start_special_attack", "special_flare       ", "garrison_infantry   ", "ungarrison_infantry ",
                "sa_close            "};
        rangeUnitIndex = -1;
        selectionGroup = new GameObject[10];
        followUnitIndex = -1;
        // These five arrays run in parallel, one slot per special, so index i in one refers to the
        // same special in all of them.
        specialAvailable = new boolean[5];
        specialActive = new boolean[5];
        specialReady = new boolean[5];
        specialCooldowns = new int[5];
        specialCosts = new int[]{6, 6, 0, 1, 0};
        // Must be assigned before the direction bytes further down, which are computed from
        // entries 0 and 1.
        directionBase = new int[]{0, 6, 12, 12, 13};
        int[] teamColors = {-44800, -16751162, -16751162, -44800, -44800};
        activeSpecial = -1;
        specialTimer = -1;
        // Both clip dimensions are 128, which gives clampScroll a 128×128 viewport until they
        // change.
        visibleTiles = 12;
        clipWidth = 128;
        clipHeight = 128;
        // Capacity of 30 visible objects at a time.
        visibleObjects = new GameObject[30];
        textFont = null;
        textStyle = 0;
        int[] rankColors = {65280, 120833, 310276};
        alertTypes = new int[10];
        // Two groups of four thresholds, each group ending at 100. rankBonuses is split the same
        // way, each group ending at 0.
        rankThresholds = new int[]{30, 50, 70, 100, 40, 65, 91, 100};
        rankBonuses = new int[]{30, 20, 15, 0, 40, 30, 25, 0};
        rankChanged = false;
        newRank = -1;
        levelTextIds = new int[]{43, 119, 44, 45, 46, 47, 41, 118};
        // 161 slots, filled elsewhere.
        textOffsets = new int[161];
        loadingBarWidth = 50;
        loadingBarHeight = 4;
        // The id table is created inside the size expression, so the loaded-flag array always has
        // exactly one byte per id (18 here).
        resourceLoaded = new byte[(resourceIds = new short[]{2, 3, 4, 5, 6, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611,
                612}).length];
        loadingResource = -1;
        loadingStarted = false;
        // The -1 values mark "none pending" for the state, transition target and popup.
        pendingState = -1;
        transitionActive = false;
        fadeIn = true;
        transitionTarget = -1;
        clearScreen = true;
        popupId = -1;
        // Each row describes one menu; its length sizes the per-menu cursor table.
        menuCursor = new int[(menuLayouts = new int[][]{{175, 181, 178, 0, 218, 0, 219, 0, 179, 0, 180, 0, 221, 0, 181, 0},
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
        // With directionBase[0] = 0, the body bytes run 0 (N) through 7 (NW) clockwise.
        bodyN = (byte) directionBase[0];
        bodyNE = (byte) (directionBase[0] + 1);
        bodyE = (byte) (directionBase[0] + 2);
        bodySE = (byte) (directionBase[0] + 3);
        bodyS = (byte) (directionBase[0] + 4);
        bodySW = (byte) (directionBase[0] + 5);
        bodyW = (byte) (directionBase[0] + 6);
        bodyNW = (byte) (directionBase[0] + 7);
        // With directionBase[1] = 6, the turret bytes run 6 (N) through 13 (NW), so bodyW and
        // turretN are both 6, and bodyNW and turretNE are both 7.
        turretN = (byte) directionBase[1];
        turretNE = (byte) (directionBase[1] + 1);
        turretE = (byte) (directionBase[1] + 2);
        turretSE = (byte) (directionBase[1] + 3);
        turretS = (byte) (directionBase[1] + 4);
        turretSW = (byte) (directionBase[1] + 5);
        turretW = (byte) (directionBase[1] + 6);
        turretNW = (byte) (directionBase[1] + 7);
        byte[] directionTable = {bodyE, bodyN, bodyNE, bodyN, bodyNE, bodyN, bodyE, bodyN, bodyN, bodyNE, bodyNE, bodyNE, bodyNE, bodyNE, bodyN, bodyNE,
                bodyE, bodyE, bodySE, bodyN, bodyN, bodyE, bodySE, bodyE, bodyE, bodySE, bodyW, bodySE, bodyE, bodySE, bodyS, bodySE, bodyS,
                bodyS, bodyW, bodyS, bodySE, bodyS, bodySW, bodyS, bodySW, bodySW, bodyNW, bodyW, bodyS, bodySW, bodySW, bodySW, bodyS, bodyW, bodyW, bodyW,
                bodySE, bodyW, bodyNW, bodySW, bodySW, bodyNW, bodyW, bodyNW, bodyW, bodyNW, bodyNW, bodyNW, turretN, turretN, turretN, turretN, turretNE, turretN, turretN, turretN,
                turretSE, turretE, turretNE, turretNE, turretE, turretNE, turretN, turretNE, turretS, turretSE, turretNE, turretE, turretE, turretE, turretSE, turretNE, turretS, turretSE, turretNE, turretSE, turretE,
                turretSE, turretNE, turretSE, turretNW, turretW, turretSE, turretE, turretSW, turretS, turretS, turretS, turretW, turretSW, turretS, turretSW, turretSW, turretSW, turretNW, turretS, turretW, turretW,
                turretNW, turretS, turretSW, turretW, turretNW, turretW, turretW, turretNW, turretS, turretNW, turretSW, turretNW, turretNW, turretNW};
        currentSoundId = -1;
        effects = null;
        effectFrames = null;
        effectTimers = null;
        // Fixed pools: 20 smoke particles and 50 debris objects.
        smokeParticles = new GameObject[20];
        debris = new GameObject[50];
        // The minimum starts above the maximum, so the bounds begin as an empty range.
        boundsMinX = 1000;
        boundsMaxX = -1000;
        boundsMinY = 1000;
        boundsMaxY = -1000;
        // Fixed capacities: 150 map objects, 165 objects in total and 60 trees.
        mapObjects = new GameObject[150];
        allObjects = new GameObject[165];
        trees = new GameObject[60];
        soundPriorities = new byte[]{6, 7, 2, 4};
        musicAllowed = true;
        effectsAllowed = true;
        // Nineteen clip slots, empty until clips are loaded.
        audioClips = new AudioClip[19];
        // A 32-slot key buffer addressed through keyBufferHead and keyBufferTail.
        keyBuffer = new int[32];
        // Twenty increasing offsets starting at 0; consecutive entries bound one section of the
        // text data.
        textSectionOffsets = new int[]{0, 213, 492, 623, 626, 629, 634, 638, 641, 646, 650, 654, 656, 658, 663, 667, 672, 677, 683,
                687};
    }

    /**
     * Called by the platform when the canvas becomes visible. It undoes the pause flag set by
     * hideNotify, but it does not restore the menu cursor or animFrame values that pauseGame
     * overwrote.
     */
    public final void showNotify() {
        // Yields first so other threads can run before state is reset.
        Thread.yield();
        paused = false;
        pressedKey = -1;
        // Clears buffered input so keys pressed while the canvas was hidden are not acted on.
        resetInput(5);
        // Restarts frame timing from now and zeroes the delay, so time spent hidden is not counted
        // as one long frame.
        frameTimer = System.currentTimeMillis();
        frameDelayMs = 0;
        // Set to 2 on every return to visibility.
        waitForSave = 2;
    }

    /**
     * Called by the platform when the canvas leaves the screen. It does all its work through
     * pauseGame.
     */
    public final void hideNotify() {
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
        running = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Called only after display has been assigned, since the call may rely on it.
        ensureCurrent();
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
        lastRenderTime = System.currentTimeMillis();
        lastFrameTime = lastRenderTime;
        // Routes this canvas's Commands to this object's commandAction.
        setCommandListener(this);
    }

    /**
     * Also reached through hideNotify. It clears the held key and input, and resets part of the
     * menu state so the game resumes from a known menu position.
     */
    public final void pauseGame() {
        paused = true;
        pressedKey = -1;
        resetInput(3);
        // Only in state 4, and only when isAutoModeActive reports true, does this assign
        // footstepSound.
        if (gameState == 4 && isAutoModeActive()) {
            footstepSound = 2;
        }
        // Writes directly into the cursor table for menus 1 and 6; the table has 19 entries, so
        // both indices are in range.
        menuCursor[6] = 1;
        menuCursor[1] = 0;
        // Overwrites animFrame with 63 on every pause.
        animFrame = 63;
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
        boolean enabled = fireHeld;
        if (!enabled) {
            return;
        }
        // Subtraction binds tighter than the shift, so this is -((mapWidth - clipWidth) << 8). For
        // example, a 512-pixel-wide map with a 128 clip gives -(384 << 8) = -98304.
        int minX = -(mapWidth - clipWidth << 8);
        int minY = -(mapHeight - clipHeight << 8);
        // The upper limit is 0 and the lower limit is minX, applied in that order. If the map is
        // narrower than the clip, minX is positive and the second test wins, so the offset ends at
        // minX.
        if (camera.offsetX > 0) {
            camera.offsetX = 0;
        }
        // Clamping the offset to this minimum stops the view scrolling past the map's right or
        // bottom edge.
        if (camera.offsetX < minX) {
            camera.offsetX = minX;
        }
        if (camera.offsetY > 0) {
            camera.offsetY = 0;
        }
        if (camera.offsetY < minY) {
            camera.offsetY = minY;
        }
    }
}
