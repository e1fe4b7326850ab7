/*
 * Runs the game as a full-screen MIDP Canvas. The constructor ties the instance to the MIDlet and
 * Display and builds its key lookup tables. showNotify and hideNotify bracket each interruption,
 * and setGameState switches the current view and queues the scenes that view needs. Nearly all
 * state is static and shared, so every method reads and writes the same currentView, currentScene,
 * currentTrack and the link object held in engine. pause records which track to restart and sets
 * paused, and the next showNotify consumes paused to decide whether cancelPending runs.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the engine state in static fields and assigns several of them again in the constructor, so
 * a second instance would share that state and overwrite the key tables built by the first.
 */
public final class GameEngine extends Canvas implements Runnable {

    private static int[] tileIndex;
    private static byte[] tileFlags2;
    private static byte[] bufferB;
    private static int dimCount;
    private static int[] colorPalette;
    private static int[][] tileMap;
    private static byte[][] tableData;
    /**
     * Every write in this class sets it to -1, which turns on all 32 bits at once; showNotify,
     * pause and views 4 and 6 do this.
     */
    private static int dirtyFlags;
    static Screen[] screens;
    private static BluetoothLink engine;
    private static String status;
    static String appName;
    private static String appNameKey;
    /**
     * pause sets it only when the current track is active, and the next showNotify clears it and
     * returns before cancelPending, so one resume skips that call.
     */
    private static boolean paused;
    static int difficulty;
    /**
     * pause sets it, and showNotify re-applies full-screen mode only while it is set, then clears
     * it.
     */
    private static boolean paused2;
    private static int pauseDepth;
    private static int pendingLevel;
    private static int frameDelta;
    private static long frameTime;
    private static int pendingCount;
    private static int cursorIndex;
    private static boolean dirty;
    private static boolean soundOn;
    private static Exception lastError;
    private static short[] particles;
    private static boolean particlesOn;
    private static int particleType;
    static int shakeTime;
    private static boolean vibrateOn;
    private static int pendingSelection;
    private static int resumeDelay;
    public static int heading;
    private static int listTop;
    private static int listBottom;
    private static long lastTick;
    static int gameState2;
    private static boolean inputLocked;
    static boolean autoPlay;
    private static int focusIndex;
    static int hudOffset;
    private static byte[] mapBytes;
    private static short[] tileShorts;
    private static byte[] tileTypes;
    private static int[] tileValues;
    private static Unit[] mapUnits;
    private static short[] keyTable;
    private static short[] cosTable;
    private static short[] cosTable2;
    private static Unit[] units2;
    private static int[][] attackTable;
    private static int[] frameCounts;
    private static int[] frameRemap;
    private static byte[][] difficultyTable;
    private static int[] scores;
    private static byte[] slotModesA;
    private static byte[] slotModesB;
    public static final int[] colorTable;
    static int[][] animSequences;
    public static int pendingSlot;
    private static Unit[] activeUnits;
    private static boolean cameraDirty;
    static int subState;
    private static int nextScreen;
    private static boolean[] unitAlive;
    private static boolean[] unitMoved;
    private static boolean[] unitAttacked;
    private static int[] barWidth;
    private static int[] barSizes;
    private static int[] barOffsets;
    private static int[] barColors;
    private static int stepIndex;
    static int activeIndex;
    private static int lastStep;
    private static Unit camera;
    static int[] baseValues;
    static int[] bonusValues;
    static int[] limitValues;
    private static boolean isLoading;
    static int viewTop;
    static int viewWidth;
    static int viewHeight;
    private static int[] playCounts;
    private static Screen bannerFont;
    private static int bannerOffset;
    private static int iconWidth;
    private static int iconHeight;
    private static int[] rankThresholds;
    private static int[] rankValues;
    public static int[] chanceTable;
    static int[] chanceBonus;
    private static boolean hintShown;
    private static int hintIndex;
    static int mapWidth;
    static int mapHeight;
    private static int[] hintValues;
    private static int[] hotkeys;
    private static String[] messages;
    private static int[] sceneData;
    private static int fpsLimit;
    private static int frameDelay;
    private static int selectedLevel;
    static boolean showGrid;
    private static boolean showHelp;
    static boolean soundReady;
    static boolean musicReady;
    private static int btStep;
    static boolean btConnecting;
    private static int btPhase;
    private static boolean canContinue;
    public static int[] eventQueue;
    private static int[] pathBuffer;
    private static int[] nodeBuffer;
    private static int[] decodeBuffer;
    private static int[] choiceIds;
    private static int[] choicePositions;
    private static int[] choiceBlocks;
    private static int[] choiceValues;
    private static int[] itemPositions;
    private static int[] itemBlocks;
    private static int[] scratchBuffer;
    private static String[] labels;
    private static int[][] anchorPoints;
    private static Unit[] effects2;
    private static int[] queue;
    private static long[] achievementTimes;
    private static boolean[] achieved;
    private static boolean[] activeFlags;
    private static boolean[] dirtyFlags2;
    private static int[] registers;
    static int currentScene;
    private static int lastMenuItem;
    private static int lastHover;
    private static int counterP;
    private static int counterK;
    private static int lastMover;
    private static int cursorStep;
    private static int currentIndex;
    private static boolean sceneLocked;
    private static boolean hasPendingLevel;
    private static int[] slotOrder;
    private static boolean showEffects;
    private static byte blockBase0;
    private static byte blockBase1;
    private static byte blockBase2;
    private static byte blockBase3;
    private static byte blockBase4;
    private static byte blockBase5;
    private static byte blockBase6;
    private static byte blockBase7;
    private static byte blockBaseB0;
    private static byte blockBaseB1;
    private static byte blockBaseB2;
    private static byte blockBaseB3;
    private static byte blockBaseB4;
    private static byte blockBaseB5;
    private static byte blockBaseB6;
    private static byte blockBaseB7;
    private static byte blockBaseC0;
    private static byte blockBaseC1;
    private static byte blockBaseC2;
    private static byte blockBaseC3;
    private static byte blockBaseC4;
    private static byte blockBaseC5;
    private static byte blockBaseC6;
    private static byte blockBaseC7;
    private static short activeTile;
    static Unit[] allEntities;
    static short[] cellHead;
    static short[] cellNext;
    private static Unit[] bullets2;
    private static Unit[] objects;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static Unit[] buildings2;
    private static Unit[] effectUnits;
    static Unit[] drawList;
    private static int[] drawOrder;
    private static int drawCount;
    static Unit[] allObjects;
    private static byte[] armorTypes;
    private static boolean bgmPlaying;
    private static boolean bgmLoop;
    private static boolean introPlaying;
    private static int resumeTrack;
    private static int queuedTrack;
    private static int currentTrack;
    static int[] hitCounts;
    private static int[] keyHistory;
    private static int[] textOffsets;
    static int currentView;
    private static Display display;
    private static boolean running;
    private static MIDlet midlet;
    /**
     * This is the only per-instance timing field; lastPaintMs is static, and the constructor sets
     * both from the same clock reading.
     */
    private long lastFrameTime;
    private static long lastPaintMs;
    private static Hashtable cacheTable;
    private static Hashtable directionKeyMap;

    /**
     * Runs once when the class loads, before any constructor, so every array below exists before
     * showNotify, pause or setGameState can touch it.
     */
    static
    {
        tileIndex = new int[]{154, 132};
        tileFlags2 = new byte[0];
        bufferB = new byte[0];
        byte[] frameSteps = {8, 2, 0, 2, 1, 3, 2, 4, 3, 3, 3, 3, 4, 3, 5, 3, 6, 3, 7, 2, 0, 4, 8, 2, 10, 3, 10, 3, 10, 3, 11,
                1, 12, 1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1};
        // This is a copy of the length taken at load time, 2 here, and it does not follow later
        // reassignment of tileIndex.
        dimCount = tileIndex.length;
        colorPalette = new int[]{16777215, 12500670, 10526880, 8553090};
        tileMap = new int[][]{{13634568, 16252928}, {25792, 4232424}, {16777215, 16777215}, {8128773, 11275014},
                {131688, 197547}, {16777215, 16777215}};
        tableData = new byte[][]{{0}, {5}, new byte[0]};
        status = "x.x.x";
        appName = "x.x.x";
        appNameKey = "MIDlet-Version";
        paused = false;
        difficulty = 1;
        paused2 = false;
        pauseDepth = -1;
        pendingLevel = -1;
        soundOn = true;
        vibrateOn = true;
        gameState2 = 0;
        inputLocked = false;
        autoPlay = false;
        focusIndex = -1;
        // It is sized 128, so any index used with it must fall in 0..127.
        keyTable = new short[128];
        cosTable = new short[20];
        cosTable2 = new short[20];
        units2 = new Unit[4];
        attackTable = new int[20][3];
        int[] alphaColors = {Integer.MIN_VALUE, -2141891243, -2136298838, -2130706433, -2130771968, -2139095040, -2130706688,
                -2139062272, -2147418368, -2147450880, -2147418113, -2147450752, -2147483393, -2147483520, -2130771713,
                -2139094912};
        frameCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 5, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 1, 0,
                3, 5, 1, 0, 2, 3, 1, 0, 1, 0, 0, 1, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 1, 1, 4, 1, 0, 0, 3, 0, 0, 6, 5, 5, 5, 2, 4, 0, 0, 0, 0, 0, 3,
                4, 6, 7, 4, 0, 0, 3, 10, 0, 3, 5, 2, 3, 16, 8, 0, 0, 4, 0, 0, 0, 0, 3, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0};
        frameRemap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
                27, 28, 29, -1, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42};
        // Holds ten rows of three values, and each row rises from left to right, for example 50,
        // 75, 100 and 3, 8, 16.
        difficultyTable = new byte[][]{{50, 75, 100}, {3, 8, 16}, {2, 4, 6}, {2, 3, 4}, {3, 5, 8}, {1, 3, 5}, {1, 2, 3}, {1, 3, 5},
                {1, 2, 3}, {1, 2, 3}};
        scores = new int[4];
        // slotModesA and slotModesB start with the same sixteen values but are separate arrays, so
        // a write to one never shows in the other.
        slotModesA = new byte[]{1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -2, 1, -1, -1, -1, -1};
        slotModesB = new byte[]{1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -2, 1, -1, -1, -1, -1};
        int[][] panelSizes = {{284, 512}, {284, 512}, {512, 256}, {512, 256}};
        colorTable = new int[]{12, 14, 11, 11, 14, 14, 12, 14, 14, 14, 14, 14, 14};
        String[] actionNames = {"none                ", "rotate              ", "move_with_targeting ", "move                ",
                "shoot               ", "special_artillery   ", "unit_fire           ", "special_paradrop    ",
                "start_special_attack", "special_flare       ", "garrison_infantry   ", "ungarrison_infantry ",
                "sa_close            "};
        pendingSlot = -1;
        activeUnits = new Unit[10];
        nextScreen = -1;
        unitAlive = new boolean[5];
        unitMoved = new boolean[5];
        unitAttacked = new boolean[5];
        barWidth = new int[5];
        // barOffsets is the running sum of barSizes: 0, then 0+8=8, 8+8=16, 16+8=24, 24+1=25. If a
        // size changes, the later offsets must move with it.
        barSizes = new int[]{8, 8, 8, 1, 4};
        barOffsets = new int[]{0, 8, 16, 24, 25};
        barColors = new int[]{-44800, -16751162, -16751162, -44800, -44800};
        stepIndex = -1;
        lastStep = -1;
        baseValues = new int[7];
        bonusValues = new int[7];
        limitValues = new int[7];
        viewTop = 25;
        viewWidth = 240;
        viewHeight = 295;
        playCounts = new int[2];
        bannerFont = null;
        bannerOffset = 0;
        iconWidth = 22;
        iconHeight = 22;
        rankThresholds = new int[]{65280, 120833, 310276};
        // Ten zeroed slots, unlike rankThresholds, which holds three values.
        rankValues = new int[10];
        // Holds two groups of four rising values, each group ending at 100: 30, 50, 70, 100 and
        // 40, 65, 91, 100.
        chanceTable = new int[]{30, 50, 70, 100, 40, 65, 91, 100};
        // Matches chanceTable in layout. Each group of four falls to 0 at the entry where
        // chanceTable reaches 100.
        chanceBonus = new int[]{30, 20, 15, 0, 40, 30, 25, 0};
        hintShown = false;
        hintIndex = -1;
        hintValues = null;
        hotkeys = new int[]{42, 116, 43, 44, 45, 46, 47, 114};
        messages = new String[5];
        sceneData = new int[159];
        fpsLimit = 50;
        frameDelay = 4;
        selectedLevel = -1;
        showGrid = false;
        showHelp = false;
        soundReady = false;
        musicReady = false;
        btStep = 2;
        btConnecting = false;
        btPhase = -1;
        canContinue = true;
        // These buffers have fixed capacities set here (50, 120, 220, 60 and so on) and are never
        // resized in this class, so writers must stay within them.
        eventQueue = new int[50];
        pathBuffer = new int[120];
        nodeBuffer = new int[220];
        decodeBuffer = new int[16];
        choiceIds = new int[60];
        choicePositions = new int[60];
        choiceBlocks = new int[60];
        choiceValues = new int[60];
        itemPositions = new int[60];
        itemBlocks = new int[60];
        scratchBuffer = new int[16];
        labels = new String[60];
        anchorPoints = new int[60][3];
        effects2 = new Unit[20];
        queue = new int[20];
        // achievementTimes and achieved are both sized 14, so index i in one lines up with index i
        // in the other.
        achievementTimes = new long[14];
        achieved = new boolean[14];
        activeFlags = new boolean[20];
        dirtyFlags2 = new boolean[60];
        registers = new int[20];
        currentScene = -1;
        lastMenuItem = -1;
        lastHover = -1;
        counterP = -1;
        counterK = -1;
        lastMover = -1;
        cursorStep = 1;
        sceneLocked = true;
        hasPendingLevel = true;
        slotOrder = new int[20];
        showEffects = true;
        // The fields are filled from barOffsets, so blockBase0..7 hold 0..7, blockBaseB0..B7 hold
        // 8..15 and blockBaseC0..C7 hold 16..23. They depend on barOffsets already being assigned
        // above.
        blockBase0 = (byte) barOffsets[0];
        blockBase1 = (byte) (barOffsets[0] + 1);
        blockBase2 = (byte) (barOffsets[0] + 2);
        blockBase3 = (byte) (barOffsets[0] + 3);
        blockBase4 = (byte) (barOffsets[0] + 4);
        blockBase5 = (byte) (barOffsets[0] + 5);
        blockBase6 = (byte) (barOffsets[0] + 6);
        blockBase7 = (byte) (barOffsets[0] + 7);
        blockBaseB0 = (byte) barOffsets[1];
        blockBaseB1 = (byte) (barOffsets[1] + 1);
        blockBaseB2 = (byte) (barOffsets[1] + 2);
        blockBaseB3 = (byte) (barOffsets[1] + 3);
        blockBaseB4 = (byte) (barOffsets[1] + 4);
        blockBaseB5 = (byte) (barOffsets[1] + 5);
        blockBaseB6 = (byte) (barOffsets[1] + 6);
        blockBaseB7 = (byte) (barOffsets[1] + 7);
        blockBaseC0 = (byte) barOffsets[2];
        blockBaseC1 = (byte) (barOffsets[2] + 1);
        blockBaseC2 = (byte) (barOffsets[2] + 2);
        blockBaseC3 = (byte) (barOffsets[2] + 3);
        blockBaseC4 = (byte) (barOffsets[2] + 4);
        blockBaseC5 = (byte) (barOffsets[2] + 5);
        blockBaseC6 = (byte) (barOffsets[2] + 6);
        blockBaseC7 = (byte) (barOffsets[2] + 7);
        byte[] cellBuckets = {blockBase2, blockBase0, blockBase1, blockBase0, blockBase1, blockBase0, blockBase2, blockBase0, blockBase0, blockBase1, blockBase1, blockBase1, blockBase1, blockBase1, blockBase0, blockBase1, blockBase2, blockBase2, blockBase3, blockBase0, blockBase0, blockBase2, blockBase3, blockBase2, blockBase2, blockBase3, blockBase6, blockBase3, blockBase2, blockBase3, blockBase4, blockBase3, blockBase4, blockBase4, blockBase6, blockBase4, blockBase3, blockBase4, blockBase5, blockBase4, blockBase5, blockBase5, blockBase7, blockBase6, blockBase4, blockBase5, blockBase5, blockBase5, blockBase4, blockBase6, blockBase6, blockBase6, blockBase3, blockBase6, blockBase7, blockBase5, blockBase5, blockBase7, blockBase6, blockBase7, blockBase6, blockBase7, blockBase7, blockBase7, blockBaseB0, blockBaseB0, blockBaseB0, blockBaseB0, blockBaseB1, blockBaseB0, blockBaseB0, blockBaseB0, blockBaseB3, blockBaseB2, blockBaseB1, blockBaseB1, blockBaseB2, blockBaseB1, blockBaseB0, blockBaseB1, blockBaseB4, blockBaseB3, blockBaseB1, blockBaseB2, blockBaseB2, blockBaseB2, blockBaseB3, blockBaseB1, blockBaseB4, blockBaseB3, blockBaseB1, blockBaseB3, blockBaseB2, blockBaseB3, blockBaseB1, blockBaseB3, blockBaseB7, blockBaseB6, blockBaseB3, blockBaseB2, blockBaseB5, blockBaseB4, blockBaseB4, blockBaseB4, blockBaseB6, blockBaseB5, blockBaseB4, blockBaseB5, blockBaseB5, blockBaseB5, blockBaseB7, blockBaseB4, blockBaseB6, blockBaseB6, blockBaseB7, blockBaseB4, blockBaseB5, blockBaseB6, blockBaseB7, blockBaseB6, blockBaseB6, blockBaseB7, blockBaseB4, blockBaseB7, blockBaseB5, blockBaseB7, blockBaseB7, blockBaseB7, blockBaseC0, blockBaseC0, blockBaseC3, blockBaseC0, blockBaseC1, blockBaseC0, blockBaseC0, blockBaseC0, blockBaseC1, blockBaseC1, blockBaseC2, blockBaseC1, blockBaseC6, blockBaseC1, blockBaseC0, blockBaseC1, blockBaseC1, blockBaseC2, blockBaseC3, blockBaseC2, blockBaseC6, blockBaseC4, blockBaseC3, blockBaseC0, blockBaseC2, blockBaseC3, blockBaseC4, blockBaseC3, blockBaseC4, blockBaseC2, blockBaseC3, blockBaseC3, blockBaseC5, blockBaseC4, blockBaseC4, blockBaseC4, blockBaseC5, blockBaseC4, blockBaseC3, blockBaseC4, blockBaseC6, blockBaseC5, blockBaseC4, blockBaseC5, blockBaseC7, blockBaseC5, blockBaseC6, blockBaseC4, blockBaseC1, blockBaseC6, blockBaseC5, blockBaseC6, blockBaseC7, blockBaseC5, blockBaseC2, blockBaseC6, blockBaseC6, blockBaseC7, blockBaseC5, blockBaseC7, blockBaseC7, blockBaseC7, blockBaseC6, blockBaseC7};
        activeTile = -1;
        allEntities = null;
        cellHead = null;
        cellNext = null;
        bullets2 = new Unit[40];
        objects = new Unit[250];
        // The minimum starts above the maximum (1000 against -1000), so the pairs begin empty and
        // inverted.
        minX = 1000;
        maxX = -1000;
        minY = 1000;
        maxY = -1000;
        buildings2 = new Unit[150];
        effectUnits = new Unit[30];
        drawList = new Unit[180];
        drawOrder = new int[150];
        drawCount = -1;
        allObjects = new Unit[60];
        armorTypes = new byte[]{6, 7, 2, 4};
        bgmPlaying = true;
        bgmLoop = true;
        introPlaying = true;
        resumeTrack = -1;
        queuedTrack = -1;
        currentTrack = -1;
        hitCounts = new int[24];
        keyHistory = new int[32];
        // Holds 29 rising offsets from 0 to 882, so each neighbouring pair marks a span inside a
        // range that ends at 882.
        textOffsets = new int[]{0, 217, 571, 731, 734, 737, 742, 746, 749, 754, 758, 762, 764, 766, 771, 775, 780, 785, 791,
                795, 798, 803, 808, 812, 817, 823, 828, 831, 882};
    }

    /**
     * Both arguments arrive as Object and are cast, so passing anything other than a MIDlet and a
     * Display fails here with a ClassCastException.
     */
    GameEngine(Object addressofMidlet, Object addressofDisplay)
    {
        super();
        // Starts with no view selected, the same value that setGameState treats as its shutdown
        // case.
        currentView = -1;
        running = true;
        midlet = (MIDlet) addressofMidlet;
        display = (Display) addressofDisplay;
        showOnDisplay();

        // The lookups need Integer keys. Integer compares by value, so a fresh Integer built from
        // a key code finds the entry stored here.
        directionKeyMap = new Hashtable();

        // key codes mapped to the game's internal key indices
        cacheTable = new Hashtable();

        // Keys 48 to 57, 35 and 42 are the Canvas KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR
        // codes. Each maps to an internal index from 1 to 19.
        cacheTable.put(new Integer(48), new Integer(6));
        cacheTable.put(new Integer(49), new Integer(7));
        cacheTable.put(new Integer(50), new Integer(1));
        cacheTable.put(new Integer(51), new Integer(9));
        cacheTable.put(new Integer(52), new Integer(3));
        cacheTable.put(new Integer(53), new Integer(5));
        cacheTable.put(new Integer(54), new Integer(4));
        cacheTable.put(new Integer(55), new Integer(13));
        cacheTable.put(new Integer(56), new Integer(2));
        cacheTable.put(new Integer(57), new Integer(15));
        cacheTable.put(new Integer(35), new Integer(17));
        cacheTable.put(new Integer(42), new Integer(16));
        cacheTable.put(new Integer(4227072), new Integer(18));
        cacheTable.put(new Integer(8454144), new Integer(19));

        // game action bit masks mapped to directions
        directionKeyMap.put(new Integer(16416), new Integer(5));
        // Each value from 1 to 5 appears once, so every stored mask resolves to one distinct
        // direction.
        directionKeyMap.put(new Integer(1028), new Integer(1));
        directionKeyMap.put(new Integer(2304), new Integer(2));
        directionKeyMap.put(new Integer(4112), new Integer(3));
        directionKeyMap.put(new Integer(8256), new Integer(4));

        // Both timestamps come from one clock reading, so the first frame measured against either
        // starts with zero elapsed time.
        lastPaintMs = System.currentTimeMillis();
        lastFrameTime = lastPaintMs;
        setFullScreenMode(true);
    }

    public final void showNotify()
    {
        // Sends the pair (4, 0) only in mode two with a live link, and skips it in views 10 and 6
        // and in view 4 while subState is 1. pause sends (4, 1) under a similar test that excludes
        // only view 10.
        if (isModeTwo() && engine.isConnected() && currentView != 10 && currentView != 6
                && (currentView != 4 || subState != 1))
        {
            engine.sendPair((byte) 4, (byte) 0);
        }
        Thread.yield();
        // Full-screen mode is re-applied only after a pause, which paused2 marks, and the flag is
        // then cleared whether or not it was set.
        if (paused2)
        {
            setFullScreenMode(true);
        }
        paused2 = false;
        // Resets the frame clock so the time spent hidden is not counted as one large frame delta;
        // resumeDelay is set to 2 for the frames that follow.
        dirtyFlags = -1;
        setSoundState(5);
        frameTime = System.currentTimeMillis();
        frameDelta = 0;
        resumeDelay = 2;
        // When pause found an active track it set paused. Here that flag is consumed and the
        // method returns early, so cancelPending is skipped only on this one resume.
        if (paused)
        {
            System.out.println("11111111111111111");
            paused = false;
            return;
        }
        System.out.println("hellooooo");
        cancelPending();
    }

    /**
     * Hand every system hide to pause, so an interruption from outside and an in-game pause take
     * the same path.
     */
    public final void hideNotify()
    {
        Thread.yield();
        pause();
    }

    public final void pause()
    {
        paused2 = true;
        if (isModeTwo() && engine.isConnected() && currentView != 10)
        {
            engine.sendPair((byte) 4, (byte) 1);
        }
        dirtyFlags = -1;
        boolean resume;
        // && binds tighter than ||, so this reads as (a track is active or one was already saved)
        // and (in view 4 with the battle not over, or in view 6 on scene 58, 16, 60 or 61), or
        // else track 11 is current outside views 91, -1, 10, 22 and 20. Example: view 4, battle
        // running, track active gives true.
        if ((isTrackActive(currentTrack) || resumeTrack > -1)
                && (currentView == 4 && !isBattleOver() || currentView == 6
                        && (currentScene == 58 || currentScene == 16 || currentScene == 60 || currentScene == 61))
                || currentTrack == 11 && currentView != 91 && currentView != -1 && currentView != 10
                        && currentView != 22 && currentView != 20)
        {
            System.out.println("Ret True ID " + currentScene + " GS " + currentView);
            // Even when the test above passes, view 12 keeps the track only on scene 94. Any other
            // view passes straight through.
            resume = currentView != 12 || currentScene == 94;
        }
        else
        {
            resume = false;
        }
        // remember the track to restart when the game comes back
        if (resume)
        {
            resumeTrack = currentTrack;
        }
        else
        {
            resumeTrack = -1;
        }
        // paused depends only on the live track. A saved resumeTrack alone does not set it, so the
        // next showNotify still runs cancelPending.
        if (isTrackActive(currentTrack))
        {
            System.out.println("2222222222222");
            paused = true;
        }
        cancelPending();
        // Any exception from stopping sound is swallowed, so the rest of the pause (sound state,
        // pauseDepth, currentIndex) always runs.
        try
        {
            Sound.stop(0);
        }
        catch (Exception e)
        {
        }
        setSoundState(3);
        // Sets pauseDepth to 2 only when the pause lands in view 4 after the battle has ended.
        if (currentView == 4 && isBattleOver())
        {
            pauseDepth = 2;
        }
        // Pausing on scenes 10 through 19 sets currentIndex to 1, and pausing on scene 0 or 22
        // sets it to 0. Other scenes leave it alone.
        if (currentScene >= 10 && currentScene <= 19)
        {
            currentIndex = 1;
        }
        if (currentScene == 0 || currentScene == 22)
        {
            currentIndex = 0;
        }
    }

    /**
     * Keeps only the first exception recorded. Later ones are dropped until lastError is cleared
     * elsewhere.
     */
    private static void recordException(Exception e, String where)
    {
        if (lastError == null)
        {
            lastError = e;
        }
    }

    // fills 80 particles of 5 shorts each: x, y, dx, dy, extra
    private static void initParticles(int type)
    {
        // Allocates a new array on every call, so each call replaces the previous particle set
        // instead of adding to it. The 400 shorts hold 80 records of 5.
        particlesOn = true;
        particleType = type;
        particles = new short[400];
        int offset = 0;
        for (int count = 0; count < 80; count++)
        {
            particles[offset] = (short) randomRange(0, 240);
            particles[offset + 1] = (short) randomRange(25, 320);
            // Only types 0 and 1 fill the motion slots. For any other type, slots 2 to 4 stay 0,
            // so those particles have a position and nothing else.
            if (type == 0)
            {
                particles[offset + 2] = (short) randomRange(-3, 3);
                particles[offset + 3] = 3;
                particles[offset + 4] = (short) randomRange(0, 3);
            }
            else if (type == 1)
            {
                // The horizontal step is the vertical step shifted right by 2 and negated. A
                // vertical step of 20 gives 20 >> 2 = 5, so dx is -5. For type 1, slot 4 is left
                // at 0.
                particles[offset + 3] = (short) randomRange(6, 25);
                particles[offset + 2] = (short) -(particles[offset + 3] >> 2);
            }
            offset += 5;
        }
    }

    /**
     * Reads shakeTime without changing it. Only updateCameraShake counts it down.
     */
    static int getShakeTime()
    {
        return shakeTime;
    }

    // shakes the camera while shakeTime runs down and keeps it inside the map
    private static void updateCameraShake()
    {
        // Clamping also runs when cameraDirty is set, even with no shake, so a camera moved some
        // other way is kept inside the map here.
        boolean clamp = cameraDirty;
        if (shakeTime > 0)
        {
            // Offsets use shakeTime << 7 in the same fixed-point units as the << 8 limits below.
            // With shakeTime 4, x gains 512 (4 is even), then shakeTime drops to 3 and y loses 384
            // (3 is odd), so the shake shrinks and flips direction each frame.
            int offsetX = shakeTime << 7;
            camera.x += shakeTime % 2 == 0 ? offsetX : -offsetX;
            int offsetY = --shakeTime << 7;
            camera.y += shakeTime % 2 == 0 ? offsetY : -offsetY;
            clamp = true;
        }
        // Returns before any clamping when the camera neither shook nor was marked as moved.
        if (!clamp)
        {
            return;
        }
        // The limits are (map size - view size) << 8, negated. A 480-wide map with a 240-wide view
        // gives -(240 << 8) = -61440, so camera.x stays within -61440..0. If the map is narrower
        // than the view, the limit is positive, and the second check wins, leaving camera.x at
        // that limit.
        int limitX = -(mapWidth - viewWidth << 8);
        int limitY = -(mapHeight - viewHeight << 8);
        if (camera.x > 0)
        {
            camera.x = 0;
        }
        if (camera.x < limitX)
        {
            camera.x = limitX;
        }
        if (camera.y > 0)
        {
            camera.y = 0;
        }
        if (camera.y < limitY)
        {
            camera.y = limitY;
        }
    }

    /**
     * Switches the view and runs that view's setup. currentView is written before the switch, so a
     * case that calls setGameState again leaves the inner view as the final currentView.
     */
    static void setGameState(int n)
    {
        currentView = n;
        // Every view change drops any pending selection, including a change to the same view.
        pendingSelection = -1;
        switch (n)
        {
            // For shutdown, the game is saved only while bgmPlaying is set. In mode two with a
            // live link, the pair (9, 1) is sent and the link is closed.
            case -1:
                cancelPending();
                if (bgmPlaying)
                {
                    saveGame();
                }
                if (isModeTwo() && engine.isConnected())
                {
                    engine.sendPair((byte) 9, (byte) 1);
                    // Waits 500 ms between sending the pair and disconnecting. An interrupt is
                    // swallowed, so disconnect still runs.
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (Exception e)
                    {
                    }
                    engine.disconnect();
                }
                break;
            case 4:
                isLoading = true;
                dirtyFlags = -1;
                break;
            // Scene 0 cancels pending work, and in mode two the pair (4, 1) is sent even without a
            // connection check. clipHeight is set to 295, the same value viewHeight starts with.
            case 6:
                if (currentScene == 0)
                {
                    cancelPending();
                }
                if (isModeTwo())
                {
                    engine.sendPair((byte) 4, (byte) 1);
                }
                clipHeight = 295;
                dirtyFlags = -1;
                break;
            case 10:
                cancelPending();
                break;
            // Gives playCounts new zeroed values each time and pushes scene 94. A pending
            // isLoading2 restores currentIndex from lastPage once and then clears the flag.
            case 12:
                playCounts = new int[2];
                pushScene(94);
                dirty = true;
                if (isLoading2)
                {
                    currentIndex = lastPage;
                    isLoading2 = false;
                }
                break;
            case 13:
                pushScene(10);
                break;
            // Sets several flags and menu entries, then falls through to view 1, so currentView
            // ends as 1, not 14.
            case 14:
                bgmLoop = true;
                menuValues[1] = 1;
                introPlaying = true;
                menuValues[47] = 1;
                setGameState(1);
                break;
            case 17:
                pushScene(88);
                break;
            // Resets the connection state: btStep goes back to 2, btConnecting to false and the
            // link's receivedHash to -1. This case touches engine without an isModeTwo check.
            case 21:
                setScene(124, 0);
                btConnecting = false;
                btStep = 2;
                engine.receivedHash = -1;
                break;
            case 22:
                cancelPending();
                break;
            case 23:
                pushScene(125);
                triggerAction(11);
                break;
            case 24:
                // View 12's setup runs first, so scene 94 is pushed before 98, 103 and 105, and
                // currentView ends as 12. currentIndex is then forced to 1, which overrides any
                // value restored from lastPage.
                setGameState(12);
                currentIndex = 1;
                pushScene(98);
                pushScene(103);
                pushScene(105);
                // This is the last slot of the active bar, offset + width - 1. activeIndex must
                // lie in 0..4. With activeIndex 1 and width 0, it gives 8 + 0 - 1 = 7.
                menuValues[69] = barOffsets[activeIndex] + barWidth[activeIndex] - 1;
                pendingCount = 0;
                cursorIndex = 0;
                break;
            // Same as view 24 without scene 105 or the resets of currentIndex, menuValues[69] and
            // the counters. currentView ends as 12 here too.
            case 25:
                setGameState(12);
                pushScene(98);
                pushScene(103);
                break;
            case 27:
                pushScene(93);
                // Scene 9 is pushed only while byteFlags[6] is 0, and the flag is then set to 1,
                // so later entries to view 27 push scene 93 alone.
                if (byteFlags[6] == 0)
                {
                    pushScene(9);
                    byteFlags[6] = 1;
                }
                break;
            case 28:
                pushScene(89);
                break;
            default:
                break;
        }
    }
}
