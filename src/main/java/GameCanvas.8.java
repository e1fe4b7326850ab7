/*
 * Builds a level in numbered steps and draws pre-measured centred text for a static, all-shared
 * game canvas. UpdateLevelLoading runs one step per call, chosen by gameState2; it never advances
 * gameState2 itself. Step 0 clears the previous level. Steps 1 to 8 read tables, map layers and
 * the level script, then create actors and per-side turn state. Steps 9 to 33 load the animations
 * whose actorFlags entries are set, and steps 34 to 36 build spatial lists, the back buffer and
 * text widths before play begins. Later steps rely on fields left by earlier ones, so the steps
 * must run in ascending order.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static int[][] gridTable;
    private static BitmapFont[] font;
    private static BitmapFont currentFont;
    private static boolean levelLoaded;
    private static String levelName;
    private static String loadingStr;
    private static String loadingText;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long pauseStartTime;
    private static Image splashImage;
    private static Exception lastError;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static boolean repaintNeeded;
    /**
     * Selects which loading step UpdateLevelLoading runs; a value of 0 also restarts the step
     * pacing clock held in lastTickTime.
     */
    private static int gameState2;
    public static int currentLevel;
    public static int levelScore;
    public static int selectedChoice;
    private static Sprite cursor2;
    private static Sprite[] blocks;
    private static int cursorTileX;
    private static int cursorTileY;
    private static long levelStartTime;
    private static Sprite turnFlag;
    /**
     * Default per-cell flag for each base tile id, read in step 4 and indexed by the low seven
     * bits of a tileData entry.
     */
    private static byte[] buffer;
    /**
     * Rows of x, y and one data word taken from script records of type 5, filled in order with
     * pathLength as the next free row.
     */
    private static int[][] menuLayout;
    private static int pathLength;
    static int[][] actorTemplates;
    private static int[] iconIds;
    static int[][] iconTable;
    private static int squadSize;
    public static int deathCount;
    public static int comboCount;
    private static int resourceBase;
    public static int resourceLevel;
    private static int resourceBonus;
    public static int cursorY;
    private static boolean extraTurn;
    static boolean bossAlive;
    static boolean scrolling;
    static boolean flying;
    private static boolean shaking;
    static int turnCount;
    static int coinsCollected;
    private static int flightTimer;
    static int chainLength;
    private static int cursorX;
    private static int aiSteps;
    public static int pickupTotal;
    static int[][] tileMap;
    static int[][] collisionData;
    static int[][][] animFrames;
    private static int[][] dialogueTable;
    private static short[] textOffsets;
    public static Sprite[] units;
    public static int currentUnit;
    private static int selectedIndex;
    public static Sprite selectedUnit;
    public static Sprite activeUnit;
    public static int turnPhase;
    public static Sprite[] allUnits;
    public static int pickupCount;
    public static long elapsedMs;
    private static int[] enemyHealth;
    private static Sprite[] eventActors;
    private static Sprite[] doors;
    private static int[] attackPower;
    private static int[] defensePower;
    private static int[] enemyDirs;
    private static int[] enemyFrames;
    public static int[] costTable;
    private static int animCurrent;
    private static int animTarget;
    public static Sprite focusUnit;
    private static boolean menuVisible;
    private static boolean viewReady;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int cameraTargetX;
    static int lastInputKey;
    private static int difficulty;
    private static boolean autoSave;
    private static boolean[] unlockedLevels;
    private static int chosenUnitIndex;
    private static Sprite backdrop;
    private static int lastShopPage;
    private static boolean introDone;
    private static boolean bossFight;
    static boolean compact;
    static boolean autoPlay;
    private static boolean autoAim;
    private static boolean loading;
    private static Sprite activeUnit2;
    private static int animSpeed2;
    static int startTimer;
    private static int clipHeight;
    public static int[] choiceIndex;
    public static int[] hiddenFlags;
    private static int[] pendingDamage;
    private static int[] minValues;
    private static int[] displayCounts;
    private static int[] levelTimes;
    private static int[] dirtyFlags2;
    public static int[] colorPalette2;
    public static int activeSlot;
    public static boolean paused;
    private static boolean gameStarted;
    public static int heroKills;
    private static long elapsedFrames;
    private static long bestTime;
    private static boolean dirty;
    private static boolean levelStarted;
    private static boolean ended;
    public static boolean cursorShown;
    private static boolean levelReady;
    private static boolean menuOpen;
    private static boolean finished;
    private static boolean canJump;
    public static boolean isPlayerTurn;
    private static int goldAmount;
    private static boolean canSwim;
    private static int[] healthPoints;
    private static int actionsThisTurn;
    private static Sprite bonusLevelSprite;
    private static int pendingCursor;
    private static int followIndex;
    static int freedActor;
    private static int followTarget;
    private static int followOffset;
    public static int bonusCounter;
    private static int bonusCount;
    private static int fuelLevel;
    private static int skinId;
    /**
     * Base tile id for each map cell, kept from step 2; only the low seven bits are used as an id.
     */
    private static byte[] tileData;
    /**
     * One small flag value per map cell, unpacked from 2-bit fields in step 2 and later
     * overwritten through setFlagNibble.
     */
    static byte[] tileFlags;
    /**
     * Raw actor records of the chosen level: parsed in step 3, scanned again in step 6, then
     * dropped there.
     */
    private static byte[] levelScript;
    static int mapWidth;
    static int mapHeight;
    /**
     * Map size in pixels, at 16 pixels per column and 8 per row.
     */
    static int worldWidth;
    static int worldHeight;
    /**
     * Number of map cells, mapWidth times mapHeight; it sizes tileFlags and cellHeads and bounds
     * every per-cell loop.
     */
    private static int nodeCapacity;
    private static boolean[] tileWalkable;
    private static int[] actorTypeMap;
    /**
     * Load marks: a nonzero entry j from 11 to 130 makes the loader fetch animation j - 11, and
     * entries 131 to 146 do the same for the loading screen in prepareLoadingScreen.
     */
    private static int[] actorFlags;
    /**
     * Total time credited to the loading steps so far, so each step can be stretched to keep the
     * running total near 114 ms per step.
     */
    private static long lastTickTime;
    private static short[] textIds;
    /**
     * Pixel width of each text, measured in step 35; stored as a byte, so readers mask it with
     * 0xff to get 0 to 255.
     */
    private static byte[] textWidths;
    private static boolean turnEnded;
    private static int cameraTargetX2;
    private static int actionType;
    private static boolean autoFire;
    private static int[] loadingProgress;
    /**
     * First free slot in cacheScreens, or -1 when none is free; nextLinks chains the remaining
     * free slots.
     */
    private static short freeHead;
    static Sprite[] cacheScreens;
    static short[] nextLinks;
    /**
     * Head index of the list for each map cell, -1 when empty; rebuilt in step 34 with one entry
     * per cell.
     */
    private static short[] cellHeads;
    private static int actorCounter;
    static int cellCount;
    private static Sprite[] sceneActors;
    private static int sceneActorCount;
    private static Sprite[] allUnits2;
    static int objectCount;
    static Sprite[] objects;
    private static byte[] layerMap;
    private static AudioClip[] sounds;
    static int screenMode;

    /**
     * Draws text textIndex at row y, centred on x = 64 by using the width stored in step 35; for a
     * width of 40 drawing starts at penX 44. The x and width arguments are not read.
     */
    private static void drawCenteredText(int x, int textIndex, int width, int y)
    {
        BitmapFont font = GameCanvas.font[0];
        // Masking reads the stored byte as unsigned, so widths from 128 to 255 still centre
        // correctly.
        int penX = 64 - (textWidths[textIndex] & 0xff) / 2;
        byte[] data = getText(textIds[textIndex]);
        for (int i = 0; i < data.length; ++i) {
            // Byte 32 draws nothing and only advances by the width of frame 0.
            if (data[i] != 32) {
                // map the character to its glyph, then draw the glyph's frame
                int ch = font.charMap[data[i]] & 0xff;
                short glyph = font.glyphIds[ch];
                int frame = font.glyphFrames[glyph] & 0xff;
                font.drawFrame(frame, penX + font.glyphOffsetX[glyph], y + font.glyphOffsetY[glyph], 0);
                // The pen advances by the frame width plus the glyph's x offset, matching the
                // spacing used when the width was measured.
                penX += font.frameWidths[frame] + font.glyphOffsetX[glyph];
            } else {
                penX += font.frameWidths[0];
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
        if (gameState2 == 0) {
            lastTickTime = 0;
        }

        switch (gameState2) {
            case 0: {
                if (difficulty == 1) {
                    difficulty = 0;
                    loadingProgress[3] = 0;
                }

                // Slot 144 is unmarked and its font released here, and again in step 36, so no
                // font from the previous level survives the load.
                actorFlags[144] = 0;
                if (font[144] != null) {
                    font[144].release();
                    font[144] = null;
                }
                int oldState = gameState2;

                gameState2 = 0;
                updateScreenState();
                gameState2 = oldState;

                // Dropping the cache arrays empties both the free list and the per-cell lists;
                // step 34 rebuilds what it needs.
                cacheScreens = null;
                nextLinks = null;
                cellHeads = null;
                freeHead = -1;

                releaseResources();

                backdrop.flags = 0;
                backdrop.setFrame(0);

                viewReady = false;
                cameraTileX = 0;
                cameraTileY = 0;
                cameraTargetX = -1;
                currentLevel = 0;

                setViewMode(2);

                // Fresh unit and per-enemy arrays with fixed capacities (30 units, 60 in allUnits,
                // 50 per enemy table); script records beyond these sizes would overflow them.
                cursor2 = new Sprite(1, null, 121, 0, 0, 12000);
                blocks = new Sprite[10];

                currentUnit = 0;
                pickupCount = 0;
                units = new Sprite[30];
                allUnits = new Sprite[60];
                selectedUnit = null;
                selectedIndex = -1;
                activeUnit = null;

                enemyHealth = new int[50];
                eventActors = new Sprite[50];
                doors = new Sprite[50];
                attackPower = new int[50];
                defensePower = new int[50];
                enemyDirs = new int[50];
                enemyFrames = new int[50];
                costTable = new int[50];
                animCurrent = 0;
                animTarget = 0;

                elapsedMs = -1;

                clearUnits();

                System.currentTimeMillis();

                stopSounds();

                // Every load mark is cleared first, so only the marks set from here on decide
                // which animations steps 9 to 33 load.
                for (int k = 0; k < 161; k++) {
                    actorFlags[k] = 0;
                }

                clearImageCache();

                clearIconCache();

                // These animation slots are always marked, whatever the level contains.
                actorFlags[49] = -1;
                actorFlags[55] = -1;
                actorFlags[56] = -1;
                actorFlags[57] = -1;
                actorFlags[52] = -1;

                releaseUnusedSprites();
                break;
            }

            // Reads bank 3 from resource /2, then the shared tables from /11, then the sprite set
            // from /10 using frame sets 0 to 2 plus the set for chosenUnitIndex.
            case 1:
                loadResource("/2");

                loadBank(3);

                closeStream();

                loadResource("/11");

                actorTemplates = (int[][]) loadArray(2, 2);
                tileMap = (int[][]) loadArray(4, 2);
                collisionData = (int[][]) loadArray(0, 2);
                animFrames = (int[][][]) loadArray(1, 3);
                // Table 3 is read to move the stream on, and its result is kept nowhere.
                loadArray(3, 3);
                dialogueTable = (int[][]) loadArray(9, 2);

                closeStream();

                loadResource("/" + "10");

                loadSpriteSet(readBytes(0), readBytes(1), new int[]{0, 1, 2, 3 + chosenUnitIndex});

                closeStream();
                break;

            // Resource /8 holds five entries per level at chosenUnitIndex * 5: base tiles, then
            // size, packed flags, script, and one more entry that is read and discarded.
            case 2: {
                loadResource("/8");

                pathLength = 0;

                // Entry +1 gives the size as two unsigned bytes; a 20 by 30 map gives a 320 by 240
                // pixel world and 600 cells.
                int offset = chosenUnitIndex * 5 + 1;
                byte[] scales = readBytes(offset);
                mapWidth = scales[0] & 0xff;
                mapHeight = scales[1] & 0xff;

                worldWidth = mapWidth << 4;
                worldHeight = mapHeight << 3;
                nodeCapacity = mapWidth * mapHeight;
                System.gc();

                offset = chosenUnitIndex * 5;

                tileWalkable = new boolean[200];

                byte[] levels = readBytes(offset);

                // Marks every tile id that appears in the map; the 200-entry table covers all 128
                // ids the 0x7f mask allows.
                for (int i = 0; i < nodeCapacity; i++) {
                    tileWalkable[levels[i] & 0x7f] = true;
                }

                tileData = levels;

                offset = chosenUnitIndex * 5 + 2;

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
                        setFlagNibble(i, 4);
                    }
                }

                offset = chosenUnitIndex * 5 + 3;

                levelScript = readBytes(offset);

                offset = chosenUnitIndex * 5 + 4;

                readBytes(offset);
                break;
            }

            // Parses the level script into actors, then resets all per-level and per-side state
            // before the first turn starts.
            case 3: {
                closeStream();
                loading = true;

                iconTable = new int[10][];
                squadSize = 0;

                elapsedFrames = 0;
                bestTime = 999L;
                selectedChoice = -1;
                lastShopPage = -1;
                lastInputKey = -1;
                autoPlay = false;

                // A new actor registry of 100 slots; records of type 4 add to it in script order.
                Sprite.actorList = new Sprite[100];
                Sprite.actorCount = 0;

                bonusCount = 0;
                dirty = !compact;
                activeUnit2 = null;
                choiceIndex = new int[2];
                colorPalette2 = new int[2];
                choiceIndex[0] = -1;
                choiceIndex[1] = -1;
                healthPoints = new int[2];
                flightTimer = 0;
                resetInput(4);
                startTimer = 12;
                clipHeight = 128;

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
                            backdrop.posX = posX << 8;
                            backdrop.posY = posY << 8;
                            backdrop.facing = facing;
                            addUnit(backdrop, (byte) 7);
                            backdrop.updateBounds();
                            cursorTileX = (backdrop.posX / 16) >> 8;
                            cursorTileY = (backdrop.posY / 8) >> 8;

                            break;

                        case 3:
                            // Adding 11 turns the record's animation number into its load-mark
                            // index, the same offset step 6 uses.
                            data[1] += 11;
                            createUnit(data[0], data[1], data[2], posX, posY, facing);
                            break;

                        case 4: {
                            // The record's kind is mapped through actorTypeMap before it is used
                            // as the sprite's kind.
                            data[1] = actorTypeMap[data[1]];

                            Sprite u2 = new Sprite(4, new int[]{data[2]}, data[1], posX, posY, facing);
                            // Sets bit 16, and bit 18 as well when data word 4 is 0.
                            u2.flags |= 65536;
                            if (data[4] == 0) {
                                u2.flags |= 262144;
                            }
                            addUnit(u2, layerMap[data[0]]);
                            // The actor's layer field holds its own index in Sprite.actorList, set
                            // before the count is bumped.
                            u2.layer = (byte) Sprite.actorCount;
                            Sprite.actorList[Sprite.actorCount++] = u2;
                            // Clears bit 21 and sets bit 22 of the flags.
                            u2.flags &= -2097153;
                            u2.flags |= 4194304;
                            u2.params = new int[1];
                            u2.params[0] = data[3];

                            break;
                        }

                        case 5:
                            // Each type 5 record appends x, y and its first data word as the next
                            // menuLayout row.
                            menuLayout[pathLength][0] = posX;
                            menuLayout[pathLength][1] = posY;
                            menuLayout[pathLength][2] = data[0];
                            pathLength++;
                            break;

                        case 7:
                            // The tile under the position gets the flag value from data word 0.
                            setFlagNibble(tileIndex(posX << 8, posY << 8), data[0]);
                            break;

                        case 9:
                        case 10:
                        case 11:
                        case 19:
                        case 21:
                            // These sprites are built with the record's data and no animation; no
                            // reference is kept here.
                            new Sprite(actorType, data, -1, posX, posY, facing);
                            break;
                        case 14: {
                            int[] template = tileMap[data[1]];
                            Sprite c;
                            // Animation comes from column 5 of the tileMap row chosen by data word
                            // 1, and params[25] selects the starting animation.
                            c = new Sprite(actorType, data, template[5], posX, posY, 3000);
                            int i = c.params[25];
                            c.setAnimation(i);
                            objects[objectCount++] = c;
                            c.facing = facing;
                            // Layers 0 to 2 are looked up in layerMap; larger values are used as
                            // the layer directly.
                            addUnit(c, (byte) (data[0] <= 2 ? layerMap[data[0]] : data[0]));

                            if (c.params[9] == 1) {
                                c.cursorActor = new Sprite(1, null, 52, 0, 0, 12000);
                            }
                            if (c.params[11] > 0) {
                                c.startAnimation(0, i, c.params[26]);
                            }
                            // A params[4] value of 2 sets bit 18, switches the sprite to mode 4
                            // and marks animation slot 130 for loading.
                            if (c.params[4] == 2) {
                                c.flags |= 262144;
                                c.setMode(4);
                                actorFlags[130] = -1;
                            }
                            break;
                        }
                        case 16: {
                            // Data word 1 is replaced by countUsedSlots before it picks the
                            // actorTemplates row, and the replaced value is the one stored in the
                            // sprite's data.
                            data[1] = countUsedSlots(data[1]);
                            Sprite o = new Sprite(actorType, data, actorTemplates[data[1]][3], posX, posY, 3000);

                            o.setAnimation(o.params[9]);

                            // Template 8 also sets flag value 8 on the cell the object stands on.
                            if (data[1] == 8) {
                                setFlagNibble(tileIndex(o.posX, o.posY), 8);
                            }

                            objects[objectCount++] = o;
                            o.facing = facing;
                            addUnit(o, (byte) (data[0] <= 2 ? layerMap[data[0]] : data[0]));

                            // flightTimer counts the objects whose params[15] has bit 3 set.
                            if ((o.params[15] & 8) != 0) {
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
                            allUnits2[findUnitIndex(on)].params[6] = squadSize;

                            iconTable[squadSize] = arr;

                            squadSize++;
                            break;
                        }

                        case 20:
                            // Skin codes 200 to 203 map to resource entries 2, 0, 4 and 6; other
                            // values are used as given and step 4 reads entries skinId and skinId
                            // + 1.
                            skinId = data[3];
                            if (skinId == 200) {
                                skinId = 2;
                            } else if (skinId == 201) {
                                skinId = 0;
                            } else if (skinId == 202) {
                                skinId = 4;
                            } else if (skinId == 203) {
                                skinId = 6;
                            }
                            // A zero data word 1 means bossFight; the gold checks apply only when
                            // it is not set.
                            bossFight = data[1] == 0;
                            fuelLevel = data[4];
                            autoAim = false;
                            animSpeed2 = 6;
                            if (!bossFight) {
                                if (goldAmount >= 750000) {
                                    actorFlags[130] = -1;
                                }
                                if ((data[1] & 2) != 0 && goldAmount >= 300000) {
                                    autoAim = true;
                                    animSpeed2 = 3;
                                }
                            }
                            // Each of the low six bits of data word 0 marks one slot from 135 to
                            // 140.
                            for (int k = 0; k < 6; k++) {
                                if ((data[0] & (1 << k)) != 0) {
                                    actorFlags[135 + k] = -1;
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
                minValues = new int[2];
                displayCounts = new int[2];
                levelTimes = new int[2];
                dirtyFlags2 = new int[2];
                colorPalette2 = new int[2];

                levelReady = true;

                for (int i = 0; i < 2; i++) {
                    pendingDamage[i] = -1;
                }

                hiddenFlags[0] = 0;
                hiddenFlags[1] = 1;

                // A side's palette is 0 only when its choice is 0; choices still at -1 get palette
                // 1.
                colorPalette2[0] = (choiceIndex[0] == 0) ? 0 : 1;
                colorPalette2[1] = (choiceIndex[1] == 0) ? 0 : 1;
                activeSlot = 0;

                heroKills = 0;
                paused = false;
                pendingCursor = -1;
                finished = false;
                bonusCounter = 0;

                cursorShown = false;
                levelStarted = false;
                turnEnded = false;
                menuOpen = false;
                cameraTargetX2 = -1;
                actionType = 12;
                introDone = false;

                canJump = true;
                canSwim = false;
                // Computed from slot 0's hidden flag of 0, so this is true at the start.
                isPlayerTurn = (hiddenFlags[activeSlot] == 0);
                actionsThisTurn = 0;
                autoFire = false;

                countSideUnits();

                // Copies the two per-side values from minValues after countSideUnits has run, so
                // both arrays start equal.
                System.arraycopy(minValues, 0, levelTimes, 0, 2);

                snapshotScores();

                // endTurn runs before the counters below are zeroed, and startTurn after them, so
                // the first turn starts from zero counts.
                endTurn();

                setViewMode(2);

                deathCount = 0;
                comboCount = 0;
                resourceBase = 0;
                resourceLevel = 0;
                resourceBonus = 0;
                cursorY = 0;
                cursorX = 0;
                scrolling = false;
                flying = false;
                aiSteps = 0;
                bossAlive = false;
                extraTurn = false;
                coinsCollected = 0;

                startTurn();

                chainLength = 0;
                break;
            }

            // Loads the tileset for skinId from /3 and its default flag table. It needs skinId
            // from step 3 and tileData from step 2.
            case 4:
                loadResource("/3");

                font[3] = new BitmapFont();
                font[3].load(readBytes(skinId), 0);
                buffer = readBytes(skinId + 1);

                closeStream();

                // Only cells still at 0 take the default for their base tile; values set by the
                // script or the top-row rule are kept.
                for (int i = 0; i < nodeCapacity; i++) {
                    int nibble = getFlagNibble(i);
                    if (nibble == 0) {
                        setFlagNibble(i, buffer[tileData[i] & 0x7F]);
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

                actorFlags[120] = -1;
                actorFlags[63] = -1;
                actorFlags[121] = -1;
                actorFlags[48] = -1;
                actorFlags[0] = -1;
                actorFlags[15] = -1;

                setFlag(53, colorPalette2[1]);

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
                            actorFlags[data1[1] + 11] = -1;
                            break;

                        case 4: {
                            int animFrame = actorTypeMap[data1[1]];
                            actorFlags[animFrame] = -1;
                            break;
                        }
                        case 16: {
                            data1[1] = countUsedSlots(data1[1]);
                            int index = actorTemplates[data1[1]][3];
                            actorFlags[index] = -1;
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
                bonusLevelSprite = new Sprite(0, null, 49, 0, 0, 3000);
                new Sprite(0, null, 49, 8, 0, 3000);
                bonusLevelSprite.setFrame(0);

                followTarget = -1;
                followOffset = -4096;
                followIndex = -1;
                freedActor = -1;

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
                for (int i = 0; i < sceneActorCount; i++) {
                    Sprite m = sceneActors[i];

                    if (m == null) {
                        continue;
                    }
                    switch (m.type) {
                        case 3:
                        case 4:
                            placeActor(m, null, true);
                            break;

                        case 16:
                            processUnit(m, m.getOwner(), 0, m, true);
                            break;

                        default:
                            break;
                    }
                }

                break;

            case 35:
                // The back buffer is created only once and then reused across loads; its clip is
                // narrower than the image at 128 pixels.
                if (bufferImage == null) {
                    try {
                        bufferImage = Image.createImage(144, 136);
                        bufferGraphics = bufferImage.getGraphics();
                    } catch (Exception e) {
                        recordError(e, "bb");
                    }
                    bufferGraphics.setClip(0, 0, 128, 140);
                }

                // measure every text so it can be centred later
                for (int k = 0; k < textIds.length; k++) {
                    // Each text is drawn at -1, -1 only to measure it; BitmapFont.lastWidth holds
                    // the width it produced.
                    byte[] widths = textWidths;
                    byte[] data = getText(textIds[k]);
                    font[0].drawString(data, 0, data.length, 0, -1, -1);
                    widths[k] = (byte) BitmapFont.lastWidth;
                }
                break;

            // Last step: marks the load as ended, centres the view on backdrop and releases slot
            // 144 again before switching state.
            case 36:
                ended = true;
                resetInput(2);
                centerOnUnit(backdrop);

                if (font[144] != null) {
                    font[144].release();
                    font[144] = null;
                }
                setState(4);
                setScreenState(0);

                levelStarted = true;
                break;

            default: {
                // steps 9 and up load the flagged animations, five per step
                int isLoadingTo = gameState2 - 9;
                if (isLoadingTo == 0) {
                    loadResource("/4");
                }

                // Covers marks 11 to 130: step 9 checks 11 to 15, step 32 checks 126 to 130, and
                // step 33 checks none because max reaches 0.
                int max = 120 - ((isLoadingTo > 0) ? isLoadingTo * 5 : 0);
                int diff = max > 5 ? 5 : max;
                int index1 = 11 + (gameState2 - 9) * 5;
                for (int j = index1; j < index1 + diff; j++) {
                    if (actorFlags[j] != 0) {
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
            if (lastTickTime + p - timestamp < (gameState2 + 1) * 114) {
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
        // releaseUnusedSprites are loaded below.
        for (int i = 0; i < 16; i++) {
            actorFlags[131 + i] = 0;
        }

        // The splash image is loaded only in screen mode 1, and a failed load is ignored.
        if (screenMode == 1) {
            try {
                splashImage = Image.createImage("/s");
            } catch (Exception e) {
            }
        }

        releaseUnusedSprites();

        if (bufferImage == null) {
            try {
                bufferImage = Image.createImage(144, 136);
                bufferGraphics = bufferImage.getGraphics();
            } catch (Exception e) {
                recordError(e, "bb");
            }
        }

        // Unlike step 35, this sets the clip on every call, even when the buffer already exists.
        bufferGraphics.setClip(0, 0, 128, 140);

        loadResource("/5");

        for (int i = 0; i < 16; i++) {
            if (actorFlags[131 + i] != 0) {
                loadAnimation(131 + i, i);
            }
        }

        closeStream();

    }
}
