/*
 * Declares the state of a MIDP canvas that both draws itself and can serve as a thread body, since
 * it extends Canvas and implements Runnable. Almost every field is static, so one copy is shared
 * by every instance and by other classes in the package. Only lastFrameTime, backBuffer and
 * backBufferGraphics belong to a single canvas object. Static fields start at Java defaults (zero,
 * false or null) unless an initializer runs. The few initializers run in declaration order during
 * class initialization, which is why angleScale and sinTableSize come before the angle fields that
 * call scaleAngle.
 */
import com.nokia.mid.ui.DirectGraphics;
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
 * Being final, no subclass can override its Canvas callbacks. The platform calls those callbacks
 * on its own event thread, while run executes on whatever Thread it is given, so the static fields
 * below are reachable from both.
 */
public final class GameEngine extends Canvas implements Runnable {
    /**
     * Null until an array is assigned, so indexing it before then throws NullPointerException.
     */
    private static int[] palette;
    /**
     * Java bytes are signed, from -128 to 127. A stored 0xC8 reads back as -56 unless masked with
     * 0xFF, which gives 200.
     */
    private static byte[] mapBytes;
    private static byte[] layerBytes;
    private static int mapWidth;
    private static int[] rowOffsets;
    /**
     * A two-level array may be jagged: each inner array can have its own length, so bounds must be
     * checked per row.
     */
    private static int[][] tileFrames;
    /**
     * Each inner byte array is a separate object and may be null on its own even after the outer
     * array exists.
     */
    private static byte[][] levelData;
    private static int levelIndex;
    static SpriteBank[] spriteBanks;
    private static SpriteBank fontBank;
    private static SpriteBank hudBank;
    private static SpriteBank menuBank;
    private static TextRenderer textRenderer;
    /**
     * Package-private, so any class in the package can read and change it. Until assigned it holds
     * 0, so whatever state is numbered 0 is the one in effect at startup.
     */
    static int state;
    private static String statusText;
    static String titleText;
    private static String messageText;
    private static boolean paused;
    static int subState;
    /**
     * Starts false, and nextState and previousState start at 0, so before any assignment they all
     * point at the same state number as state.
     */
    private static boolean stateChanged;
    private static int nextState;
    private static int previousState;
    private static boolean loading;
    private static boolean loaded;
    /**
     * Declared long, unlike the int timers, so it can hold values beyond the int limit of
     * 2,147,483,647 without wrapping.
     */
    private static long stateStartTime;
    private static int loadStep;
    private static long lastTickTime;
    private static int tickCount;
    private static int frameCount;
    private static long frameStartTime;
    private static boolean running;
    private static Image splashImage;
    private static boolean splashShown;
    /**
     * Keeps a reference to the exception object, and through it its stack data, for as long as the
     * field is not cleared.
     */
    private static Exception lastError;
    /**
     * A Graphics for drawing into an Image can only come from a mutable image made with
     * Image.createImage(width, height). Calling getGraphics on an immutable image throws
     * IllegalStateException.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    private static Graphics screenGraphics;
    private static short[] textOffsets;
    private static boolean textReady;
    private static int textCount;
    /**
     * Starts at 0, so index 0 of any per-language table is what is read before a language is set.
     */
    static int language;
    private static boolean languageChosen;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTop;
    /**
     * Public and static, so any class may overwrite it. It is 0 until set, and integer division by
     * it before then would throw ArithmeticException.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static boolean fullScreen;
    /**
     * Public, so code outside this class can change the score directly without passing through any
     * method here.
     */
    public static int score;
    private static int displayedScore;
    private static int highScore;
    /**
     * Null until assigned, so any field access through it before then throws NullPointerException.
     */
    private static GameObject player;
    private static GameObject[] enemies;
    private static int enemyCount;
    private static int maxEnemies;
    private static long spawnTime;
    static int level;
    private static boolean levelComplete;
    static boolean gameOver;
    private static long gameOverTime;
    private static GameObject target;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int worldWidth;
    private static int worldHeight;
    private static int scrollSpeed;
    static int lives;
    private static int bonus;
    private static int combo;
    private static int comboTimer;
    private static int multiplier;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyUp;
    private static boolean keyDown;
    private static int keyCode;
    /**
     * The object arrays are meant to be read by a shared index, but their element types differ.
     * Byte elements hold -128 to 127, short elements hold -32768 to 32767, and objectTimers holds
     * full ints. A value stored past a type's range wraps, for example 40000 cast to short becomes
     * -25536.
     */
    private static byte[] objectTypes;
    private static int objectCount;
    private static short[] objectX;
    private static byte[] objectFlags;
    private static boolean objectsLoaded;
    private static int spawnIndex;
    private static int spawnDelay;
    private static int spawnCounter;
    /**
     * Declared apart from objectX but with the same short type, so both coordinates share the
     * -32768 to 32767 range.
     */
    private static short[] objectY;
    private static byte[] objectStates;
    private static boolean[] objectActive;
    private static int[] objectTimers;
    /**
     * Signed bytes limit each entry to -128 to 127, so larger steps cannot be stored here without
     * wrapping.
     */
    private static byte[] pathX;
    private static byte[] pathY;
    private static int[] waypointX;
    private static int[] waypointY;
    private static int[] waypointTimes;
    private static GameObject[] projectiles;
    private static GameObject[] effects;
    private static int projectileCount;
    private static int effectCount;
    private static int fireDelay;
    private static boolean firing;
    private static boolean shieldActive;
    private static boolean invulnerable;
    /**
     * Short elements limit every stored box value to -32768 to 32767.
     */
    private static short[] collisionBoxes;
    private static int collisionCount;
    private static int hitX;
    private static int hitY;
    private static short[] animFrames;
    private static short[] animDurations;
    private static short animId;
    private static GameObject[] pickups;
    private static byte[] pickupTypes;
    private static int[][] pickupPositions;
    private static int pickupCount;
    private static int[] pickupTimers;
    private static GameObject[] decorations;
    private static int[] decorationFrames;
    private static int decorationCount;
    static int[][] tileMap;
    /**
     * A three-level array whose levels can each be jagged. A null inner array at any depth throws
     * NullPointerException when it is indexed.
     */
    static int[][][] tileLayers;
    private static int[] tileFlags;
    static int[][] collisionMap;
    private static int tileSize;
    private static boolean mapDirty;
    /**
     * Public and zero until set, so a loop bounded by mapColumns or mapRows runs no times before a
     * map is loaded.
     */
    public static int mapColumns;
    public static int mapRows;
    private static int mapPixelWidth;
    public static int viewColumns;
    private static int mapPixelHeight;
    public static int viewRows;
    private static boolean scrolling;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean musicOn;
    private static boolean soundLoaded;
    private static boolean musicPlaying;
    static int volume;
    static int currentTrack;
    static int nextTrack;
    private static int soundDelay;
    static int loopCount;
    private static byte[] soundData;
    private static int soundLength;
    private static int soundOffset;
    /**
     * Each inner array can have its own length, so the bank lengths need not match.
     */
    private static byte[][] soundBanks;
    private static int[] soundIds;
    static int[][] spriteBounds;
    static int[][] spriteOffsets;
    /**
     * Three-level int array. Like tileLayers, every level can have its own length and may be null.
     */
    static int[][][] frameRects;
    private static byte[] frameCounts;
    private static byte[] frameDelays;
    /**
     * A blank static final, so the language requires it to be assigned exactly once during class
     * initialization and never again. Only the reference is fixed: any class can still change its
     * elements.
     */
    public static final int[] colorTable;
    private static int[] gradientColors;
    static int[][] colorSets;
    /**
     * A short offset can address indexes up to 32767 only. A position such as 40000 would wrap to
     * -25536 and fail as an array index.
     */
    private static short[] stringOffsets;
    private static byte[] stringData;
    private static byte[] charWidths;
    private static short[] glyphX;
    private static short[] glyphY;
    private static byte[] glyphWidths;
    private static int lineHeight;
    private static int charSpacing;
    /**
     * Public and static, so unitCount and the array can be changed by other classes independently.
     * Nothing in the types keeps unitCount within the array length.
     */
    public static GameObject[] units;
    public static int unitCount;
    private static int selectedUnit;
    public static GameObject cursor;
    public static GameObject selection;
    public static int cursorX;
    public static GameObject[] buildings;
    public static int buildingCount;
    public static int cursorY;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int cursorMode;
    public static long playTime;
    private static int[] unitOrder;
    private static GameObject[] visibleUnits;
    private static GameObject[] sortedObjects;
    private static int[] sortKeys;
    private static int[] depthValues;
    private static int[] drawOrder;
    private static int[] layerOrder;
    /**
     * Public array, so other classes can replace it or change single elements in place.
     */
    public static int[] resources;
    private static int resourceIndex;
    private static int resourceCount;
    private static boolean resourcesChanged;
    private static int resourceTimer;
    private static boolean hudVisible;
    public static boolean tutorialActive;
    public static GameObject tutorialTarget;
    private static GameObject arrowMarker;
    private static GameObject pointerMarker;
    private static GameObject highlightMarker;
    private static GameObject destinationMarker;
    private static GameObject rangeMarker;
    public static boolean showRange;
    private static int tutorialStep;
    public static int tutorialTimer;
    private static boolean tutorialPaused;
    static boolean tutorialDone;
    private static int particleIndex;
    private static GameObject[] particles;
    private static int particleCount;
    private static int particleX;
    private static int particleY;
    private static int particleSpeed;
    private static int particleLife;
    private static int particleSpread;
    private static boolean particlesOn;
    static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int shakePower;
    private static boolean flashing;
    static int flashColor;
    static int flashTime;
    private static int fadeLevel;
    private static int fadeStep;
    private static boolean fading;
    /**
     * The level arrays are separate objects. Each is null until created, and their lengths are not
     * tied to levelCount by any declaration.
     */
    private static boolean[] levelUnlocked;
    private static boolean[] levelCompleted;
    private static boolean[] levelPerfect;
    private static int[] levelScores;
    private static int[] levelTimes;
    private static int[] levelStars;
    private static int[] levelAttempts;
    private static int levelCount;
    static int selectedLevel;
    static int selectedWorld;
    private static int worldCount;
    private static int levelsPerWorld;
    private static boolean levelSelectOpen;
    private static GameObject levelIcon;
    private static GameObject lockIcon;
    private static int levelScroll;
    private static int levelScrollTarget;
    private static long levelStartTime;
    private static long levelEndTime;
    private static int timeLimit;
    private static boolean timeUp;
    private static int timeLeft;
    private static boolean bonusRound;
    static boolean bossLevel;
    static boolean bossDefeated;
    private static boolean bossActive;
    private static int bossHealth;
    private static int bossMaxHealth;
    static int bossX;
    static int bossY;
    /**
     * Package-private arrays, so classes in the same package can read and rewrite the pattern
     * data.
     */
    static int[] bossPatternX;
    static int[] bossPatternY;
    static int[] bossPatternTimes;
    static int[] bossAttacks;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossAttackIndex;
    private static int bossAttackTimer;
    private static int bossHitTimer;
    private static int bossFrame;
    private static boolean bossEntering;
    private static int bossEnterTimer;
    private static boolean bossDying;
    private static GameObject bossObject;
    private static int bossDeathTimer;
    static int weaponType;
    static int weaponLevel;
    static int ammo;
    /**
     * Public arrays. The other weapon tables are private, so outside code can change damage and
     * range values but not speed, cost, reload or ammo.
     */
    public static int[] weaponDamage;
    public static int[] weaponRange;
    private static int[] weaponSpeed;
    private static int[] weaponCost;
    private static int[] weaponReload;
    private static int[] weaponAmmo;
    private static int[] weaponFrames;
    public static int[] upgrades;
    public static int money;
    public static boolean shopOpen;
    private static boolean purchaseMade;
    public static int shopIndex;
    private static int shopScroll;
    public static int shopItemCount;
    private static long purchaseTime;
    private static long messageTime;
    private static int messageDuration;
    private static boolean messageVisible;
    private static boolean popupVisible;
    private static boolean confirmVisible;
    private static boolean helpVisible;
    public static boolean dialogOpen;
    private static boolean dialogClosing;
    private static boolean dialogAnimating;
    private static int dialogHeight;
    private static boolean scrollUpVisible;
    private static boolean scrollDownVisible;
    private static int[] dialogLines;
    private static boolean textWrapped;
    private static boolean textScrolling;
    private static int[] lineBreaks;
    public static boolean inputLocked;
    private static int inputLockTime;
    private static boolean keyConsumed;
    /**
     * Null until created. Its capacity is whatever length is given when it is allocated.
     */
    private static int[] keyBuffer;
    public static int keyPressedCode;
    private static int keyReleasedCode;
    private static GameObject softKeyLeft;
    private static GameObject softKeyRight;
    private static int softKeyLeftLabel;
    private static boolean softKeysVisible;
    private static int softKeyRightLabel;
    private static int softKeyHeight;
    static int achievementCount;
    private static int achievementIndex;
    /**
     * Signed byte elements. An entry read as a bit set gives a negative value when its top bit is
     * set, unless masked with 0xFF.
     */
    private static byte[] achievements;
    private static int achievementTimer;
    private static int achievementX;
    private static int achievementY;
    private static int achievementId;
    private static SpriteBank iconBank;
    private static boolean achievementShown;
    private static int statKills;
    private static int statShots;
    private static boolean statsVisible;
    private static int statHits;
    private static int statDeaths;
    private static int statBonus;
    private static int statTime;
    private static int statPage;
    private static int[] statValues;
    private static GameObject statIcon;
    public static GameObject activeObject;
    private static int activeIndex;
    private static int[] activeList;
    private static int activeCount;
    private static boolean activeChanged;
    public static boolean demoMode;
    public static int demoTimer;
    private static boolean demoEnded;
    private static boolean attractMode;
    private static boolean introPlaying;
    private static int introStep;
    private static int introTimer;
    private static int introScroll;
    private static boolean introSkipped;
    private static int introLength;
    public static int[] introFrames;
    static int[] introDelays;
    private static boolean creditsPlaying;
    private static int creditsScroll;
    private static byte[] creditsData;
    /**
     * Package-private, so classes in the package can read or replace the buffer directly.
     */
    static byte[] saveData;
    private static byte[] settingsData;
    static int saveSlot;
    static int saveVersion;
    static int saveSize;
    static int saveChecksum;
    private static int saveTimer;
    private static boolean[] slotsUsed;
    private static int[] slotScores;
    private static int slotIndex;
    private static boolean saving;
    private static int saveState;
    private static long saveTime;
    private static int rankIndex;
    private static int[] rankScores;
    /**
     * Parallel to rankScores only by shared index. Each String element stays null until filled.
     */
    private static String[] rankNames;
    private static int rankCount;
    private static int rankCursor;
    /**
     * Bytes, not chars, so each stored character keeps only 8 bits of its code.
     */
    private static byte[] nameChars;
    private static int nameLength;
    private static int[] nameCharCodes;
    private static long nameBlinkTime;
    private static int nameCursor;
    private static int nameCharIndex;
    private static int nameMaxLength;
    private static boolean nameEntry;
    static boolean newRecord;
    private static int recordRank;
    static boolean recordSaved;
    private static int recordTimer;
    private static boolean recordBlink;
    private static boolean confirmExit;
    private static int exitTimer;
    private static boolean exitRequested;
    private static boolean restartRequested;
    static boolean hidden;
    private static boolean resumed;
    static boolean interrupted;
    static boolean backgrounded;
    private static int interruptCount;
    private static String errorMessage;
    static boolean debugMode;
    static long debugTime;
    static int debugValue;
    private static int fpsCount;
    static boolean showFps;
    private static int fps;
    private static boolean vsync;
    private static boolean frameSkipped;
    private static boolean frameReady;
    private static int frameSkip;
    private static int[] objectAngles;
    private static GameObject[] trails;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailAge;
    private static int[] trailColors;
    private static int trailCount;
    public static int[] stageColors;
    private static int[] backgroundColors;
    private static GameObject[] clouds;
    private static short[] cloudPositions;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static int[] starColor;
    private static int[] rainX;
    private static int[] rainY;
    private static int[] rainSpeed;
    private static int[] rainLength;
    private static int[] debrisX;
    private static int[] debrisY;
    private static int[] debrisSpeedX;
    private static int[] debrisSpeedY;
    private static int[] debrisLife;
    private static int[] debrisFrame;
    private static int[] sparkX;
    private static int[] sparkY;
    private static String[] menuLabels;
    private static int[][] menuLayout;
    private static GameObject[] menuItems;
    private static int[] menuItemStates;
    private static long[] menuItemTimes;
    private static boolean[] menuItemEnabled;
    private static boolean[] menuItemVisible;
    private static boolean[] menuItemSelected;
    private static boolean menuOpen;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int[] menuItemY;
    static int menuResult;
    private static int menuAnimTimer;
    private static int menuOffset;
    private static int menuSpacing;
    private static int menuFirst;
    private static int menuLast;
    private static int menuSelection;
    private static int menuPrevious;
    private static SpriteBank menuIconBank;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupState;
    private static int popupType;
    private static int popupValue;
    private static int popupLines;
    private static Graphics backgroundGraphics;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static int backgroundX;
    private static int backgroundY;
    private static Graphics overlayGraphics;
    private static boolean backgroundDirty;
    private static int parallaxX;
    private static int parallaxY;
    private static int parallaxSpeed;
    private static int parallaxOffset;
    private static boolean overlayVisible;
    private static boolean overlayDirty;
    private static int overlayAlpha;
    static boolean transparencySupported;
    private static int[] alphaBuffer;
    private static int alphaBufferSize;
    private static boolean alphaReady;
    /**
     * Each mapping holds only -128 to 127. That covers the Canvas game-action constants (1 to 12),
     * KEY_STAR (42), KEY_POUND (35) and KEY_NUM0 to KEY_NUM9 (48 to 57). A key code outside that
     * range changes value when cast to byte.
     */
    private static byte keyMapUp;
    private static byte keyMapDown;
    private static byte keyMapLeft;
    private static byte keyMapRight;
    private static byte keyMapFire;
    private static byte keyMapSoftLeft;
    private static byte keyMapSoftRight;
    private static byte keyMapClear;
    private static byte keyMapStar;
    private static byte keyMapPound;
    private static byte keyMapNum0;
    private static byte keyMapNum1;
    private static byte keyMapNum2;
    private static byte keyMapNum3;
    private static byte keyMapNum4;
    private static byte keyMapNum5;
    private static byte keyMapNum6;
    private static byte keyMapNum7;
    private static byte keyMapNum8;
    private static byte keyMapNum9;
    private static byte keyMapGameA;
    private static byte keyMapGameB;
    private static byte keyMapGameC;
    private static byte keyMapGameD;
    private static int keyMapCount;
    /**
     * A short carries 16 bits. Read as an int, it is sign-extended when bit 15 is set, so that bit
     * makes the value negative.
     */
    private static short keyMask;
    static GameObject[] hudObjects;
    static short[] hudX;
    static short[] hudY;
    private static GameObject[] explosionPool;
    private static GameObject[] smokePool;
    private static int explosionCount;
    private static int smokeCount;
    /**
     * Package-private and 0 until set, so a pool sized from it before assignment would have no
     * slots.
     */
    static int poolSize;
    private static int poolIndex;
    private static int poolUsed;
    private static int poolFree;
    private static int poolPeak;
    private static GameObject[] bulletPool;
    private static int bulletCount;
    private static GameObject[] missilePool;
    private static int missileCount;
    static GameObject[] powerups;
    private static int[] powerupTimers;
    private static int powerupCount;
    static int powerupType;
    static GameObject[] obstacles;
    private static int obstacleCount;
    private static int obstacleIndex;
    private static byte[] obstacleTypes;
    private static GameObject[] allies;
    private static byte allyState;
    private static boolean alliesActive;
    static byte[] allyTypes;
    private static Graphics minimapGraphics;
    private static Graphics radarGraphics;
    private static int minimapX;
    private static int minimapY;
    private static int minimapWidth;
    private static int minimapHeight;
    private static boolean minimapVisible;
    private static boolean radarVisible;
    private static int radarX;
    private static int radarY;
    private static int radarRange;
    private static int radarSweep;
    private static long radarTime;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int translateX;
    private static int translateY;
    private static int fontHeight;
    private static int fontBaseline;
    static int[] fontColors;
    /**
     * Null until allocated. Its required length is not fixed by the declaration and must match
     * rgbWidth times rgbHeight wherever it is filled as a pixel grid.
     */
    private static int[] rgbBuffer;
    private static int rgbWidth;
    private static int rgbHeight;
    private static int[] pixelBuffer;
    private static byte[] imageBytes;
    private static short[] paletteColors;
    /**
     * The explicit null equals the default for a static reference. A DirectGraphics comes from the
     * Nokia DirectUtils.getDirectGraphics call on an existing Graphics.
     */
    private static Graphics nokiaGraphics = null;
    private static DirectGraphics directGraphics = null;
    static int rotationMode;
    private static long lastPaintTime;
    private static Display display;
    private static boolean displayReady;
    private static MIDlet midlet;
    /**
     * The only timing value given a nonzero start, 71. Being static, a change made through one
     * canvas applies to every instance.
     */
    private static int frameDelay = 71;
    /**
     * One of the three per-instance fields, so each canvas object keeps its own frame timestamp
     * separate from the shared static timers.
     */
    private long lastFrameTime;
    /**
     * Instance initializers run on every construction before the constructor body. Each new canvas
     * therefore starts with no back buffer even if another instance already made one.
     */
    private Image backBuffer = null;
    private Graphics backBufferGraphics = null;
    private static int sleepTime;
    private static long threadStartTime;
    private static int imageCacheSize;
    private static int imageCacheLimit;
    /**
     * java.util.Hashtable is synchronized per call and rejects null keys and null values with
     * NullPointerException.
     */
    private static Hashtable imageCache;
    private static Hashtable soundCache;
    /**
     * Set before the angle fields below, so it already holds 256 when their initializers run.
     */
    private static int sinTableSize = 256;
    /**
     * Null until a Random is created, so calling nextInt through it before then throws
     * NullPointerException.
     */
    private static Random random;
    static int randomSeed;
    static int randomValue;
    /**
     * Null until filled. Lookups must keep the index within the table length, which nothing here
     * ties to sinTableSize.
     */
    private static int[] sinTable;
    private static int[] cosTable;
    private static int[] tangentTable;
    /**
     * Static initializers run in textual order, so this is already 256 when scaleAngle is called
     * for the angle fields. A static field declared after those fields would still read its
     * default 0 during those calls.
     */
    private static int angleScale = 256;
    // Right angles converted to table units
    private static int angle90 = scaleAngle(90);
    /**
     * Each of these calls runs once, in order, during class initialization. The results do not
     * follow later changes to angleScale or sinTableSize, and because the fields are not final,
     * other code can reassign them.
     */
    private static int angle180 = scaleAngle(180);
    private static int angle270 = scaleAngle(270);
    private static int angle360 = scaleAngle(360);
    private static String resourcePath;
    /**
     * Holds an open stream between calls. Any bytes already read from it are consumed and cannot
     * be read again.
     */
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short chunkId;
    /**
     * Offsets are ints, but chunkSizes and chunkCount are shorts. A single size or a count above
     * 32767 wraps negative when stored.
     */
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    static int bytesRead;
    /**
     * Null until allocated. A read into it is limited to its length.
     */
    private static byte[] readBuffer;
    private static byte[][] chunkData;
    /**
     * MIDP record stores number records from 1, so 0 never names an existing record.
     */
    private static int recordId = 0;
    /**
     * Each RecordStore.openRecordStore call must be matched by a closeRecordStore before the store
     * is actually closed.
     */
    private static RecordStore recordStore;
}
