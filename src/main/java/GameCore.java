/*
 * A single MIDP game canvas holds nearly all of the program's state in static fields covering
 * input, map, units, battles, menus, options, effects, resource streaming and record storage. A
 * static initializer fills constant lookup tables and fixed-capacity arrays and sets starting
 * values such as -1 for empty selections, so later code can index these arrays without allocating
 * them first. Because the fields are static, there is a single copy shared by every thread and by
 * every instance of the class. The two platform visibility callbacks tie the canvas to the display
 * lifecycle: showing it reapplies full-screen mode, may notify a linked peer and requests state 5,
 * while hiding it pauses the game.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extending Canvas is what makes the platform deliver paint, key and visibility callbacks to this
 * class, and Runnable lets an instance be the body of a thread. Almost every field below is
 * static, so a value written by one thread or instance is the value every other reader sees.
 */
public final class GameCore extends Canvas implements Runnable {
    /**
     * Final on these arrays fixes only the reference, which the static block assigns exactly once.
     * The elements themselves stay writable by any code.
     */
    public static final int[] resourceIds;
    public static final byte[] initialPair;
    public static final byte[] emptyBytes;
    public static final byte[] framePairs;
    public static final int resourceIdCount;
    public static final int[] greyShades;
    public static final int[][] colorPairs;
    public static final byte[][] optionGroups;
    /**
     * showNotify sets this to -1 every time the canvas is shown, so no key code recorded before
     * the canvas was hidden survives the return to the screen.
     */
    public static int lastKeyCode;
    public static Sprite[] sprites;
    public static Sprite mainSprite;
    public static Sprite overlaySprite;
    public static Sprite cursorSprite;
    /**
     * showNotify sends a two-byte message through this link only when isMultiplayer() is true and
     * the link reports itself connected. Otherwise the link is not touched there.
     */
    public static BluetoothLink link;
    public static int linkMode;
    public static int linkTimer;
    /**
     * defaultsEnabled and speedSetting start as true and 1, while fullScreenPending starts false.
     * showNotify consumes fullScreenPending and clears it.
     */
    public static boolean defaultsEnabled;
    /**
     * appVersion and savedVersion start as identical text, so any comparison between them finds
     * them equal until one of them is reassigned.
     */
    public static String appVersion;
    public static String savedVersion;
    public static String versionKey;
    public static int speedSetting;
    public static boolean fullScreenPending;
    /**
     * selectedItem and selectedOption start at -1, which lies outside every array index. Code that
     * uses them as indexes needs a check against -1 first.
     */
    public static int selectedItem;
    public static int selectedOption;
    public static boolean paused;
    public static boolean resumePending;
    public static long startTime;
    public static int frameCount;
    /**
     * showNotify stamps this with System.currentTimeMillis() each time the canvas is shown, and
     * zeroes frameCount at the same moment, so the two together measure time and frames since the
     * most recent show.
     */
    public static long showTime;
    public static int tickCount;
    public static int elapsed;
    public static long lastTickTime;
    public static boolean loading;
    public static Image splashImage;
    public static boolean firstRun;
    public static Exception lastError;
    public static String errorMessage;
    public static String statusText;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    public static short[] textBuffer;
    public static boolean redrawAll;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean keysLocked;
    public static int keyState;
    public static int keyPressedMask;
    public static int keyReleasedMask;
    /**
     * showNotify sets this count to 2 each time the canvas returns to the display.
     */
    public static int redrawFrames;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible;
    public static int viewX;
    public static int viewY;
    public static int viewStep;
    public static Sprite2 selectedEntity;
    public static Sprite2[] entities;
    public static int entityCount;
    public static int entityIndex;
    public static long entityTimer;
    public static int turnNumber;
    public static boolean turnOver;
    public static boolean turnStarted;
    public static long turnTime;
    public static Sprite2 activeEntity;
    public static int activePlayer;
    public static int playerCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapX;
    public static int mapY;
    public static int mapColumns;
    public static int mapRows;
    public static int tileWidth;
    public static int tileHeight;
    public static int scrollX;
    public static int scrollY;
    public static boolean scrollLocked;
    public static boolean mapDirty;
    public static boolean mapLoaded;
    public static boolean mapVisible;
    public static int tileCount;
    public static byte[] tileData;
    public static int layerCount;
    public static short[] layerData;
    public static byte[] tileFlags;
    public static boolean fogEnabled;
    public static int fogColor;
    public static int fogLevel;
    public static int fogStep;
    public static short[] fogData;
    public static byte[] terrainTypes;
    public static boolean[] visibleTiles;
    public static int[] tileCosts;
    public static byte[] moveCosts;
    public static byte[] pathData;
    public static int[] pathX;
    public static int[] pathY;
    public static int[] pathCost;
    public static Sprite2[] units;
    public static Sprite2[] buildings;
    public static int unitCount;
    public static int buildingCount;
    public static int pathLength;
    public static boolean pathFound;
    public static Sprite2 targetEntity;
    public static int targetX;
    public static int targetY;
    public static boolean targetLocked;
    public static boolean attackPending;
    public static short[] messageQueue;
    public static int messageCount;
    public static int messageIndex;
    public static int messageTimer;
    /**
     * eventTypes, eventArgs and eventParams are each allocated with 20 entries in the static
     * block, with 3 ints in each eventParams row. Entry i of each array therefore lines up with
     * entry i of the others, and at most 20 fit.
     */
    public static short[] eventTypes;
    public static short[] eventArgs;
    public static short eventCount;
    /**
     * players and playerScores are both created with length 4 in the static block, so valid player
     * indexes run from 0 to 3. activePlayer starts at -1, which is none of these.
     */
    public static Sprite2[] players;
    public static byte[] playerColors;
    public static int[][] eventParams;
    public static int eventIndex;
    public static int[] categoryLevels;
    public static Sprite2[] effects;
    public static int[] effectTimers;
    public static int effectCount;
    public static int[][] effectParams;
    public static int[][][] animFrames;
    /**
     * Each non-negative entry equals its own position, for example entry 14 holds 14. Positions 10
     * to 13 and 30 hold -1, and the array has 43 entries.
     */
    public static int[] imageIndexMap;
    public static int[][] imageRects;
    public static int imageCount;
    public static boolean imagesLoaded;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogLines;
    public static int dialogScroll;
    public static boolean dialogOpen;
    public static boolean dialogModal;
    public static boolean dialogClosing;
    public static boolean dialogAnimating;
    public static boolean textWrapping;
    public static boolean textFinished;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textLines;
    public static int textSpeed;
    public static byte[] fontWidths;
    public static int fontHeight;
    public static int fontSpacing;
    public static byte[][] bonusTables;
    public static int[] playerScores;
    public static int[][] scoreHistory;
    public static int[][] statTable;
    public static int[][][] statHistory;
    public static final byte[] stepPattern;
    public static final byte[] mirrorStepPattern;
    public static final int[][] layoutSizes;
    public static final int[] lineHeights;
    public static int[] lineOffsets;
    public static int[][] lineBreaks;
    public static short[] stringOffsets;
    public static byte[] stringData;
    public static byte[] stringFlags;
    public static short[] glyphOffsets;
    public static short[] glyphWidths;
    public static byte[] glyphData;
    public static int glyphCount;
    public static int glyphHeight;
    public static Sprite2[] projectiles;
    public static int projectileCount;
    public static int projectileSpeed;
    public static int projectileTimer;
    public static Sprite2 attacker;
    public static Sprite2 defender;
    public static int battleRound;
    public static Sprite2[] battleUnits;
    public static int battleTimer;
    public static int battlePhase;
    public static int battleResult;
    public static int damageDealt;
    public static int damageTaken;
    public static long battleStart;
    public static int[] battleStats;
    public static Sprite2[] attackers;
    public static Sprite2[] defenders;
    public static int[] attackerHealth;
    public static int[] defenderHealth;
    public static int[] attackerDamage;
    public static int[] defenderDamage;
    public static int[] battleOrder;
    public static int battleIndex;
    public static int battleCount;
    public static boolean battleActive;
    public static int battleSpeed;
    public static boolean battleSkipped;
    public static boolean battleWon;
    public static boolean battleLost;
    public static Sprite2 leftPanel;
    public static Sprite2 rightPanel;
    public static Sprite2 topPanel;
    public static Sprite2 bottomPanel;
    public static Sprite2 centerPanel;
    public static boolean panelsVisible;
    public static int panelIndex;
    public static int highlightedPanel;
    public static boolean panelsDirty;
    public static boolean panelsSliding;
    public static int panelOffset;
    public static int panelTarget;
    public static Sprite2[] menuItems;
    public static int menuItemCount;
    public static int menuSelection;
    public static Sprite2 menuCursor;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static int menuScroll;
    public static int menuTop;
    public static int menuVisibleRows;
    public static int menuTimer;
    public static Sprite2 menuIcon;
    public static int menuMode;
    public static boolean menuChanged;
    public static int menuParent;
    public static int subState;
    public static int pendingMenu;
    public static int menuDepth;
    public static boolean optionsChanged;
    public static boolean[] optionFlags;
    public static boolean[] optionDefaults;
    public static boolean[] optionLocked;
    public static int[] optionValues;
    /**
     * The widths in optionBits and the offsets in optionShifts chain together: each shift is the
     * previous shift plus the previous width. For example, 16 + 8 gives 24, then 24 + 1 gives 25,
     * and 25 + 4 ends at 29. As a result, the five fields occupy bits 0 to 28 of one int without
     * overlapping.
     */
    public static final int[] optionBits;
    public static final int[] optionShifts;
    public static final int[] optionColors;
    /**
     * hoverOption and editingOption start at -1, outside the 0 to 4 range of the five-entry option
     * arrays.
     */
    public static int hoverOption;
    public static int optionCursor;
    public static int optionTimer;
    public static int editingOption;
    public static int optionCount;
    public static boolean optionsOpen;
    public static Sprite2 optionIcon;
    public static Sprite2 optionArrow;
    public static int sliderX;
    public static int sliderWidth;
    public static long clockStart;
    public static long clockPaused;
    public static boolean clockRunning;
    public static int clockSeconds;
    public static boolean alarmSet;
    public static int alarmTime;
    public static boolean hintShown;
    public static boolean hintPending;
    public static boolean tutorialActive;
    public static boolean tutorialDone;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialX;
    public static int tutorialY;
    public static int[] tutorialSteps;
    public static int[] slotValues;
    public static int[] slotLevels;
    public static int[] slotTimers;
    public static int slotIndex;
    public static int slotCount;
    public static int slotScroll;
    public static int slotCost;
    public static int slotReward;
    public static int slotBonus;
    public static boolean slotsUnlocked;
    public static int shopIndex;
    public static boolean shopOpen;
    public static Sprite2 shopKeeper;
    public static int shopScroll;
    /**
     * Set in the static block to 0, 25, 176 and 195. That rectangle is 176 wide and 170 tall.
     */
    public static int panelLeft;
    public static int panelTop;
    public static int panelRight;
    public static int panelBottom;
    public static int[] rankValues;
    public static int[] rankLimits;
    public static int[] rankColors;
    public static int[] rankIcons;
    public static int[] rewardValues;
    public static int[] rewardTypes;
    public static int[] rewardCounts;
    public static int[] rewardIcons;
    public static int rewardIndex;
    public static boolean rewardShown;
    public static boolean rewardClaimed;
    public static int rewardTimer;
    public static int rewardX;
    public static int rewardY;
    public static long sessionStart;
    public static long sessionTime;
    public static int sessionCount;
    public static boolean achievementsLoaded;
    public static boolean achievementShown;
    public static boolean achievementPending;
    public static boolean statsDirty;
    public static boolean statsLoaded;
    public static boolean recordsDirty;
    public static boolean recordsLoaded;
    public static int recordIndex;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static int[] saveSlots;
    public static boolean saveFailed;
    public static boolean loadFailed;
    public static int[] saveHeader;
    public static boolean saveExists;
    public static int saveVersion;
    public static boolean continueAvailable;
    public static int[] continueData;
    public static int continueLevel;
    public static int continueTurn;
    public static Sprite2 bossEntity;
    public static Sprite2 bossTarget;
    public static int bossHealth;
    public static boolean bossActive;
    public static int bossPhase;
    public static int bossTimer;
    public static int bossX;
    public static int bossY;
    public static byte[] bossPattern;
    public static int waveIndex;
    public static int waveCount;
    public static int waveTimer;
    public static int waveDelay;
    public static Sprite waveSprite;
    public static boolean waveActive;
    public static boolean waveCleared;
    public static int comboCount;
    public static int comboTimer;
    public static boolean comboActive;
    public static int comboBonus;
    public static int iconWidth;
    public static int iconHeight;
    public static int iconX;
    public static int iconY;
    public static final int[] rankThresholds;
    public static Sprite2 flagEntity;
    public static Sprite2 baseEntity;
    public static int captureTimer;
    public static int[] captureCounts;
    public static int captureIndex;
    public static boolean captureActive;
    public static boolean captureDone;
    public static int weatherType;
    public static boolean weatherActive;
    public static boolean nightMode;
    public static boolean shakeActive;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static boolean flashActive;
    public static int flashColor;
    /**
     * The eight values form two ascending runs of four, and each run ends at 100. chanceIndex
     * starts at -1 and chanceRolled starts false.
     */
    public static int[] chanceTable;
    /**
     * The eight values form two descending runs of four that line up with chanceTable's runs, and
     * each run ends at 0.
     */
    public static int[] penaltyTable;
    public static boolean chanceRolled;
    public static int chanceIndex;
    public static byte[] inventoryItems;
    public static byte[] inventoryCounts;
    public static byte[] inventoryFlags;
    public static int inventorySize;
    public static int inventoryIndex;
    public static int inventoryScroll;
    public static int goldAmount;
    public static int goldTarget;
    public static boolean[] unlockedItems;
    public static int[] itemPrices;
    public static int itemIndex;
    public static boolean itemUsed;
    public static int itemTimer;
    public static long itemCooldown;
    public static int itemEffect;
    public static boolean itemEquipped;
    public static int heroLevel;
    public static int heroExperience;
    public static int[] heroSkillIds;
    public static String[] heroNames;
    public static int heroIndex;
    public static int heroCount;
    public static byte[] heroStats;
    public static int heroPoints;
    public static int[] questProgress;
    public static long questTime;
    public static int questGoal;
    public static int questStages;
    public static int questStage;
    public static boolean questActive;
    public static boolean questComplete;
    public static int questId;
    public static boolean questFailed;
    public static int questReward;
    public static boolean popupVisible;
    public static boolean popupBlocking;
    public static int popupTimer;
    public static boolean popupQueued;
    public static boolean popupConfirm;
    public static boolean musicPlaying;
    public static boolean soundPlaying;
    public static boolean vibrating;
    public static boolean muted;
    public static int volumeLevel;
    public static String musicName;
    public static boolean musicLoaded;
    public static long musicStart;
    public static int musicLength;
    public static int musicTrack;
    public static boolean musicLooping;
    public static int soundId;
    public static boolean soundQueued;
    public static boolean vibrationOn;
    public static boolean soundEnabled;
    public static int particleCount;
    public static int[] particleColors;
    public static Sprite2[] particles;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleDX;
    public static int[] particleDY;
    public static int particleIndex;
    public static int[] particleLife;
    public static int[] particleSize;
    public static Sprite2[] decals;
    public static short[] decalData;
    public static int[] decalX;
    public static int[] decalY;
    public static int[] decalType;
    public static int[] decalTimer;
    public static int[] routeX;
    public static int[] routeY;
    public static int[] routeLengths;
    public static int[] labelX;
    public static int[] labelY;
    public static int[] labelColor;
    public static int[] labelTimer;
    public static int[] labelWidth;
    public static int[] labelStyle;
    public static int[] labelGroups;
    public static String[] labelTexts;
    public static int[][] labelParams;
    public static Sprite2[] markers;
    public static int[] markerTypes;
    public static long[] cooldownEnds;
    public static boolean[] cooldownActive;
    public static boolean[] markerVisible;
    public static boolean[] labelVisible;
    public static boolean labelsDirty;
    public static int labelCount;
    public static int markerCount;
    public static int cooldownCount;
    public static int cooldownIndex;
    public static int[] markerTimers;
    public static int focusMarker;
    public static int focusX;
    public static int focusY;
    public static int focusWidth;
    public static int focusHeight;
    public static int focusRow;
    public static int focusColumn;
    public static int focusTimer;
    public static Sprite focusSprite;
    public static int hoverRow;
    public static int hoverX;
    public static int hoverY;
    public static int hoverTimer;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragStep;
    public static int dragX;
    public static int dragY;
    public static Graphics minimapGraphics;
    public static Image minimapImage;
    public static Image backgroundImage;
    public static int backgroundX;
    public static int backgroundY;
    public static Graphics backgroundGraphics;
    public static boolean backgroundDirty;
    public static int minimapX;
    public static int minimapY;
    public static int minimapWidth;
    public static int minimapHeight;
    public static boolean minimapDirty;
    public static boolean minimapVisible;
    public static int minimapScale;
    public static boolean minimapFollow;
    public static int[] minimapMarkers;
    public static int minimapMarkerCount;
    public static int minimapColor;
    public static int minimapBorder;
    public static short currentLevel;
    public static Sprite2[] levelEntities;
    public static short[] levelTriggers;
    public static short[] levelScripts;
    public static Sprite2[] spawnPoints;
    public static Sprite2[] mapObjects;
    public static int spawnCount;
    public static int mapObjectCount;
    public static int visibleObjectCount;
    /**
     * The static block sets the minimums to 1000 and the maximums to -1000, so the range starts
     * inverted. The first real coordinate compared against them replaces both ends.
     */
    public static int boundsMinX;
    public static int boundsMaxX;
    public static int boundsMinY;
    public static int boundsMaxY;
    public static Sprite2[] drawList;
    public static int drawCount;
    public static Sprite2[] hudEntities;
    public static int hudCount;
    public static Sprite2[] sortedEntities;
    public static int[] drawDepths;
    public static int firstDrawIndex;
    public static int lastDrawIndex;
    public static Sprite2[] collisionList;
    public static int collisionCount;
    public static int collisionIndex;
    /**
     * Holds four bytes, set in the static block. The facing byte below is declared next to it but
     * has no initializer, so it starts at 0.
     */
    public static final byte[] facingFrames;
    public static Sprite2[] shadowEntities;
    public static byte facing;
    public static boolean shadowsEnabled;
    public static byte[] shadowData;
    public static Graphics frontGraphics;
    public static Graphics backGraphics;
    public static Image frontImage;
    public static Image backImage;
    public static int blendLevel;
    public static int blendTarget;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fadeSpeed;
    public static boolean fadeIn;
    public static boolean fadeEnabled;
    public static int nextState;
    public static int previousState;
    public static int returnState;
    public static int stateTimer;
    public static int stateCounter;
    public static long stateStart;
    public static long stateDuration;
    public static boolean stateChanged;
    public static boolean stateLocked;
    public static int pendingState;
    public static int stateArgument;
    public static int stateStep;
    public static int stateFrame;
    public static int loaderStep;
    public static int loaderTotal;
    public static int loaderProgress;
    public static int loaderTimer;
    public static int[] loaderQueue;
    public static int[] loaderResults;
    public static int queueHead;
    public static int queueTail;
    public static int queueSize;
    public static int queueLimit;
    public static final int[] chapterOffsets;
    public static byte[] scriptData;
    public static short[] scriptOffsets;
    /**
     * This is the only Graphics field given an explicit initializer here, and it is null. Drawing
     * through it before it is assigned would throw NullPointerException.
     */
    public static Graphics activeGraphics = null;
    public static boolean running;
    public static int gameState;
    public static long gameStartTime;
    public static Display display;
    private static boolean initialized;
    public static MIDlet midlet;
    private static int frameDelay = 71;
    /**
     * lastPaintTime and the offscreen Image and Graphics pair are instance fields, unlike nearly
     * everything else, so each GameCore object keeps its own copies. The offscreen pair starts
     * null.
     */
    private long lastPaintTime;
    private Image offscreenImage = null;
    private Graphics offscreenGraphics = null;
    public static int loopCount;
    private static long lastFrameTime;
    public static int displayWidth;
    public static int displayHeight;
    public static int displayCenterX;
    public static int displayCenterY;
    public static int displayMode;
    /**
     * imageCache and soundCache have no initializer, so by language rule they are null until
     * assigned. Any lookup before that point fails.
     */
    private static Hashtable imageCache;
    private static Hashtable soundCache;
    /**
     * Assigned 256 in the static block, the same size as fixedOne. sineTable, cosineTable and
     * sqrtTable are declared alongside it but are not created here.
     */
    public static final int lookupSize;
    public static Random random;
    public static int randomSeed;
    public static int randomCalls;
    private static int[] sineTable;
    private static int[] cosineTable;
    private static int[] sqrtTable;
    /**
     * This is the unit value of the 8.8 fixed-point scale that fixedPi also uses: 256 stands for
     * 1.0. On that scale fixedPi's 804 is 804 / 256 = 3.140625.
     */
    public static final int fixedOne;
    public static final int angle90;
    public static final int angle180;
    public static final int angle270;
    public static final int angle360;
    // pi in 8.8 fixed point
    public static final int fixedPi;
    /**
     * Being static, these hold a single reader position. That is one stream, one offset and one
     * chunk table for the whole program, so only one resource's chunks are tracked at a time.
     */
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourcePosition;
    private static short chunkId;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    public static int loadedBytes;
    private static byte[] readBuffer;
    /**
     * Outer array of byte arrays with no initializer. Each element is a separate byte array, so
     * the entries can differ in length.
     */
    public static byte[][] resourceData;
    /**
     * recordId is set to 0 in the static block. recordStore is a javax.microedition.rms handle
     * that starts null and must be opened before use.
     */
    private static int recordId;
    private static RecordStore recordStore;

    static {
        // Static finals get their values here in the order the lines appear. A line that reads
        // another field before that field's own assignment line would see 0 or null.
        lookupSize = 256;
        fixedOne = 256;
        // The four right-angle constants come from degreesToAngle at class initialization rather
        // than from literals. The method therefore has to be usable during static initialization.
        angle90 = degreesToAngle(90);
        angle180 = degreesToAngle(180);
        angle270 = degreesToAngle(270);
        angle360 = degreesToAngle(360);
        fixedPi = 804;
        recordId = 0;
        // Twenty-one resource ids. The count is copied into resourceIdCount a few lines below.
        resourceIds = new int[]{154, 132, 142, 153, 133, 134, 135, 136, 137, 138, 139, 140, 145, 144, 149, 150, 121, 122, 123,
                124, 127};
        initialPair = new byte[]{14, 0};
        emptyBytes = new byte[0];
        framePairs = new byte[]{8, 2, 0, 2, 1, 3, 2, 4, 3, 3, 3, 3, 4, 3, 5, 3, 6, 3, 7, 2, 0, 4, 8, 2, 10, 3, 10, 3, 10, 3,
                11, 1, 12, 1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1};
        // This must come after resourceIds is assigned. Placed earlier, reading .length would hit
        // a null array and class initialization would fail. Here it yields 21.
        resourceIdCount = resourceIds.length;
        greyShades = new int[]{16777215, 12500670, 10526880, 8553090};
        colorPairs = new int[][]{{13634568, 16252928}, {25792, 4232424}, {16777215, 16777215}, {8128773, 11275014},
                {131688, 197547}, {16777215, 16777215}};
        // Three groups: two ids, then one id, then an empty array. The empty group is a
        // zero-length array rather than null, so reading its length works.
        optionGroups = new byte[][]{{0, 2}, {5}, new byte[0]};
        defaultsEnabled = true;
        appVersion = "x.x.x";
        savedVersion = "x.x.x";
        // MIDlet-Version is the standard MIDP application attribute holding the suite's version
        // string, the kind of key passed to MIDlet.getAppProperty.
        versionKey = "MIDlet-Version";
        speedSetting = 1;
        fullScreenPending = false;
        selectedItem = -1;
        selectedOption = -1;
        firstRun = true;
        keysLocked = false;
        turnNumber = 0;
        turnOver = false;
        turnStarted = false;
        activePlayer = -1;
        // A fixed 128-slot short array. messageCount and messageIndex start at 0.
        messageQueue = new short[128];
        eventTypes = new short[20];
        eventArgs = new short[20];
        players = new Sprite2[4];
        eventParams = new int[20][3];
        int[] paletteColors = {Integer.MIN_VALUE, -2141891243, -2136298838, -2130706433, -2130771968, -2139095040, -2130706688,
                -2139062272, -2147418368, -2147450880, -2147418113, -2147450752, -2147483393, -2147483520, -2130771713,
                -2139094912};
        categoryLevels = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 3, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 2,
                0, 3, 3, 1, 0, 2, 3, 1, 0, 1, 0, 0, 1, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 1, 0, 0, 3, 0, 0, 6, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
                3, 4, 6, 7, 4, 0, 0, 3, 10, 0, 3, 5, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        imageIndexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                26, 27, 28, 29, -1, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42};
        bonusTables = new byte[][]{{50, 75, 100}, {3, 8, 16}, {2, 4, 6}, {2, 3, 4}, {3, 5, 8}, {1, 3, 5}, {1, 2, 3}, {1, 3, 5},
                {1, 2, 3}, {1, 2, 3}};
        playerScores = new int[4];
        // Sixteen signed steps, made up of the values 1, -1 and -2. mirrorStepPattern is created
        // as a separate array, so writing to one does not change the other.
        stepPattern = new byte[]{1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -2, 1, -1, -1, -1, -1};
        mirrorStepPattern = new byte[]{1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -2, 1, -1, -1, -1, -1};
        layoutSizes = new int[][]{{284, 512}, {284, 512}, {512, 256}, {512, 256}};
        lineHeights = new int[]{12, 14, 11, 11, 14, 14, 12, 14, 14, 14, 14, 14, 14};
        highlightedPanel = -1;
        menuItems = new Sprite2[10];
        pendingMenu = -1;
        optionFlags = new boolean[5];
        optionDefaults = new boolean[5];
        optionLocked = new boolean[5];
        optionValues = new int[5];
        // The five entries here match the five-element optionFlags, optionDefaults, optionLocked
        // and optionValues arrays above, so index i describes the same option in every array.
        optionBits = new int[]{8, 8, 8, 1, 4};
        optionShifts = new int[]{0, 8, 16, 24, 25};
        optionColors = new int[]{-44800, -16751162, -16751162, -44800, -44800};
        hoverOption = -1;
        editingOption = -1;
        slotValues = new int[7];
        slotLevels = new int[7];
        slotTimers = new int[7];
        panelLeft = 0;
        panelTop = 25;
        panelRight = 176;
        panelBottom = 195;
        saveSlots = new int[2];
        waveSprite = null;
        comboTimer = 0;
        iconWidth = 22;
        iconHeight = 22;
        // Three values in ascending order.
        rankThresholds = new int[]{65280, 120833, 310276};
        captureCounts = new int[10];
        chanceTable = new int[]{30, 50, 70, 100, 40, 65, 91, 100};
        penaltyTable = new int[]{30, 20, 15, 0, 40, 30, 25, 0};
        chanceRolled = false;
        chanceIndex = -1;
        itemPrices = null;
        itemEquipped = false;
        heroSkillIds = new int[]{42, 116, 43, 44, 45, 46, 47, 114};
        heroNames = new String[5];
        // 159 counters, all starting at zero. questGoal starts at 50 and questStages at 4.
        questProgress = new int[159];
        questGoal = 50;
        questStages = 4;
        questId = -1;
        musicPlaying = false;
        soundPlaying = false;
        vibrating = false;
        muted = false;
        volumeLevel = 2;
        musicLoaded = false;
        musicTrack = -1;
        soundEnabled = true;
        particleLife = new int[50];
        routeX = new int[120];
        routeY = new int[220];
        routeLengths = new int[16];
        // All the label arrays share a capacity of 60, including each 3-int row of labelParams, so
        // index i across them describes one label. labelGroups is separate, with 16 entries.
        labelX = new int[60];
        labelY = new int[60];
        labelColor = new int[60];
        labelTimer = new int[60];
        labelWidth = new int[60];
        labelStyle = new int[60];
        labelGroups = new int[16];
        labelTexts = new String[60];
        labelParams = new int[60][3];
        // The marker arrays each hold 20 entries and the cooldown arrays each hold 14. focusMarker
        // starts at -1, outside both ranges.
        markers = new Sprite2[20];
        markerTypes = new int[20];
        cooldownEnds = new long[14];
        cooldownActive = new boolean[14];
        markerVisible = new boolean[20];
        labelVisible = new boolean[60];
        markerTimers = new int[20];
        focusMarker = -1;
        focusRow = -1;
        focusColumn = -1;
        hoverRow = -1;
        dragStartX = -1;
        dragStartY = -1;
        dragStep = 1;
        minimapDirty = true;
        minimapVisible = true;
        minimapMarkers = new int[20];
        currentLevel = -1;
        levelEntities = null;
        levelTriggers = null;
        levelScripts = null;
        spawnPoints = new Sprite2[40];
        mapObjects = new Sprite2[250];
        // The ±1000 starting values make the minimum greater than the maximum, which marks the
        // bounds as not yet set.
        boundsMinX = 1000;
        boundsMaxX = -1000;
        boundsMinY = 1000;
        boundsMaxY = -1000;
        // drawList and drawDepths both hold 150, so a depth at index i pairs with the entity at
        // the same index. sortedEntities is larger, at 180.
        drawList = new Sprite2[150];
        hudEntities = new Sprite2[30];
        sortedEntities = new Sprite2[180];
        drawDepths = new int[150];
        firstDrawIndex = -1;
        collisionList = new Sprite2[60];
        facingFrames = new byte[]{6, 7, 2, 4};
        shadowsEnabled = true;
        fadeIn = true;
        fadeEnabled = true;
        nextState = -1;
        previousState = -1;
        returnState = -1;
        loaderQueue = new int[24];
        loaderResults = new int[32];
        // The 29 values rise steadily from 0 to 839, so each neighbouring pair bounds a span: 28
        // spans in all, the first running from 0 to 216.
        chapterOffsets = new int[]{0, 216, 528, 688, 691, 694, 699, 703, 706, 711, 715, 719, 721, 723, 728, 732, 737, 742, 748,
                752, 755, 760, 765, 769, 774, 780, 785, 788, 839};
    }

    /**
     * MIDP calls this just before the canvas becomes visible. Every call ends by requesting state
     * 5 and resetting the timing and redraw counters, whether or not a message went to the peer.
     */
    public final void showNotify() {
        // tell the connected peer we are back, unless in a state that handles this itself
        if (isMultiplayer() && link.isConnected() && gameState != 10 && gameState != 6 && (gameState != 4 || subState != 1)) {
            // Sends the two bytes 4 and 0 as one pair through the link.
            link.sendPair((byte) 4, (byte) 0);
        }
        // Yields so any other runnable thread, such as one running this Runnable, gets a chance to
        // run before the display state is changed.
        Thread.yield();
        // setFullScreenMode is the MIDP 2.0 Canvas call that lets the canvas use the whole
        // display. It is applied only when the flag is set.
        if (fullScreenPending) {
            setFullScreenMode(true);
        }
        // Cleared on every show, so a pending request is applied at most once and is dropped if it
        // was false.
        fullScreenPending = false;
        lastKeyCode = -1;
        // Requested unconditionally, whatever gameState was before the canvas was hidden.
        requestState(5);
        showTime = System.currentTimeMillis();
        frameCount = 0;
        // Set after frameCount is zeroed, so this redraw count starts at 2 on every return to the
        // display.
        redrawFrames = 2;
    }

    /**
     * MIDP calls this after the canvas has been removed from the display, for example when another
     * Displayable is shown. It then yields and hands control to pauseGame.
     */
    public final void hideNotify() {
        // Yields before pausing, just as showNotify yields before its display changes, so other
        // threads get to run first.
        Thread.yield();
        pauseGame();
    }
}
