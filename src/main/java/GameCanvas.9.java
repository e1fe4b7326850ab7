/*
 * Runs the whole game one frame at a time from inside paint. Each call measures the time since the
 * last frame and treats a gap of over two seconds as a suspension. It then latches the key bits
 * and runs an update step chosen by currentScreenState. A draw step for the same state follows
 * only when the update left the state unchanged, and the back buffer is then copied to the screen.
 * Multi-frame work such as loading is split by stateTick, one slice per frame, using an
 * open-read-close sequence: loadResource, then readBytes, loadList or loadAnimation, then
 * closeStream. Exceptions in the update or draw step are recorded and the frame goes on; any other
 * exception sets the state to -1.
 */
import com.samsung.util.AudioClip;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is held in static fields, so the helper methods and the Actor and Sprite
 * classes read and write the same values without passing them around. Only backBuffer and its
 * Graphics belong to the instance.
 */
public final class GameCanvas
extends Canvas
implements Runnable, CommandListener {
    private static int[][] lookupTable;
    /**
     * Overwritten with -1 on every frame while inputDelay is positive, and also while inputBlocked
     * is set and sceneId lies outside 37 to 47, so queued input is thrown away on those frames.
     */
    private static int pendingInput;
    /**
     * Created with 161 slots on the first splash frame and shared with Actor.sprites. Loading
     * states fill slots by index, and they release and null a slot before it is reused or once it
     * is no longer drawn.
     */
    private static Sprite[] sprites;
    private static Sprite font;
    private static Sprite boldFont;
    /**
     * Controls whether the version and the last recorded error are drawn over each finished frame.
     */
    private static boolean debugMode;
    private static String statusText;
    private static String appVersion;
    /**
     * Property name passed to getAppProperty when state 1 starts; the result becomes appVersion,
     * which is shown in the error overlay.
     */
    private static String versionKey;
    /**
     * Restored from save byte 7 at startup, and set to 1 or 0 by the vibration entries of the
     * options menu before applySettings runs.
     */
    static int vibrationMode;
    /**
     * While true, paint skips both update and draw and only copies the existing back buffer to the
     * screen.
     */
    private static boolean paused;
    private static boolean n;
    private static long currentTime;
    /**
     * Milliseconds between this frame and timeA, the end of the previous update, clamped at zero.
     * During the splash it is added to splashTime.
     */
    private static int repairsRemaining;
    private static long timeA;
    /**
     * Time of the previous paint call. The value -1 turns off the suspension check for the next
     * frame.
     */
    private static long lastUpdateTime;
    /**
     * Counts frames that reached the draw step, which excludes paused frames and frames where the
     * state changed.
     */
    private static long frameCounter;
    /**
     * Background image for state 17. The whole image is drawn on a full redraw, and only its
     * prompt row is redrawn while blinking; it is dropped once a key leaves that screen.
     */
    private static Image pauseImage;
    /**
     * Together with errorMessage, shown by the debug overlay after drawing; both must be set for
     * the overlay to render its text.
     */
    private static Exception lastException;
    private static String errorMessage;
    private static Graphics screenGraphics;
    private static Graphics menuGraphics;
    private static boolean soundEnabled;
    /**
     * Frame counter that advances in every state except 6, so timers compared against it, such as
     * nextSpawnTick, stand still while that menu is open.
     */
    private static int tick;
    /**
     * Advanced once per unpaused frame. Its value picks which slice of a multi-frame loading
     * sequence runs; a handler that decrements it repeats the same slice on the next frame.
     */
    private static int stateTick;
    /**
     * State at the start of the update; if the update changes currentScreenState, the draw step is
     * skipped for that frame.
     */
    private static int previousState;
    /**
     * Number of frames still to ignore input for; each frame decrements it and clears
     * pendingInput.
     */
    private static int inputDelay;
    private static boolean initialized;
    public static int turnNumber;
    /**
     * Sum of frame durations spent on the splash after its fourth frame.
     */
    private static long splashTime;
    private static Actor splashActor;
    private static int loadProgress;
    private static int loadIndex;
    /**
     * Startup step currently running; it is appended to the message of any exception thrown while
     * drawing.
     */
    private static int loadStep;
    private static byte[] recordBuffer;
    /**
     * Twenty effect slots. State 27 counts non-null entries to cap the number of spawned effects.
     */
    private static Actor[] effects;
    private static int[] counters;
    private static boolean levelRunning;
    public static int shotsFired;
    public static int shotsHit;
    public static int activePlayer;
    private static boolean redrawPending;
    private static boolean fogEnabled;
    static int scrollX;
    static int scrollY;
    /**
     * Twelve bytes copied from save bytes 58 to 69.
     */
    private static byte[] levelMedals;
    public static int selectedMenu;
    /**
     * List 5 of pack /2, narrowed to bytes, so an entry such as 200 is stored as -56.
     */
    private static byte[] levelTable;
    /**
     * Rows read from pack /11. Columns 5 and 6 give the two sprite slots a unit type needs, and a
     * non-zero column 19 selects palette 1 for both.
     */
    static int[][] unitTypes;
    private static byte[] textData;
    private static byte[] terrainData;
    private static short[] tileMap;
    public static Actor[] units;
    public static int unitCount;
    public static Actor selectedUnit;
    public static int mapWidth;
    private static boolean gameOver;
    private static int difficulty;
    private static boolean tutorialEnabled;
    private static boolean[] campaignUnlocked;
    private static boolean[] campaignCompleted;
    private static boolean[] campaignBonus;
    /**
     * Levels reached per campaign. State 19 resumes at campaignFirstLevel plus this count minus
     * one.
     */
    private static int[] campaignLevels;
    private static int[] campaignFirstLevel;
    /**
     * Current level. It also selects the four-byte best-score slot at saveData offset 142 plus
     * four times the level.
     */
    private static int levelIndex;
    static int campaignIndex;
    /**
     * Level that state 16 copies into levelIndex. The in-game menu sets it to the current level
     * before asking to restart.
     */
    private static int menuTarget;
    private static boolean demoMode;
    private static Actor menuCursor;
    private static Actor mapCursor;
    private static boolean loadingDone;
    static boolean practiceMode;
    private static boolean musicOn;
    private static boolean inputLocked;
    private static int viewWidth;
    private static int[] unitsRemaining;
    private static int[] unitsStarting;
    private static int[] pendingActions;
    private static long turnTime;
    /**
     * Total play time in milliseconds, shown as minutes and seconds on the result screen. Each
     * turn adds at most 45000 to it.
     */
    private static long playTime;
    private static boolean settingsDirty;
    private static boolean resourceOpen;
    /**
     * Twelve ints read from save bytes 70 onward, four bytes per level.
     */
    private static int[] levelScores;
    /**
     * Adjusted by the difference whenever a level beats its stored best score, so it stays the sum
     * of the best scores.
     */
    private static int totalScore;
    private static int lastLevel;
    private static int[] spriteFrames;
    private static int loadTotal;
    private static int loadCount;
    private static int helpReturnState;
    private static boolean hintsEnabled;
    private static int sceneId;
    private static boolean inputBlocked;
    private static int aboutReturnState;
    /**
     * One int array per menu, indexed by menu number. Word 3 carries a layout value in its low 16
     * bits, and the text pages built at startup add menus from index 18 upward.
     */
    private static int[][] menus;
    /**
     * Height available to a text page; with the font height it fixes how many lines fit on one
     * help page.
     */
    private static int menuHeight;
    /**
     * Selected item per menu. It is reallocated, and so cleared, when the help pages are added to
     * menus.
     */
    private static int[] menuSelections;
    /**
     * Bit set that requests redraws. State 17 does a full redraw only when all six low bits are
     * set, and the sound and vibration toggles set bit 1.
     */
    private static int redrawFlags;
    /**
     * Tick at or after which state 27 may spawn its next effect.
     */
    private static int nextSpawnTick;
    static short[] stringOffsets;
    /**
     * The 210-byte settings record. Byte 0 must be 8, bytes 2 to 7 hold options, bytes 58 to 69
     * medals, bytes 70 onward level scores, bytes 142 to 189 best scores and bytes 190 to 209 four
     * bytes per campaign.
     */
    static byte[] saveData;
    private static boolean splashActive;
    /**
     * Nineteen clips built from pack /9. An entry is null when its clip could not be built.
     */
    private static AudioClip[] sounds;
    /**
     * Compared against the last frame time after a suspension to decide whether sound 12 is
     * started again.
     */
    private static long musicStartTime;
    /**
     * Decremented once per unpaused frame until it reaches zero.
     */
    private static int keyDelay;
    /**
     * Keys currently held, rebuilt each frame from keysQueued and keysJustReleased.
     */
    private static int keysDown;
    /**
     * Keys that went down on this frame only, computed as keysDown without keysLast.
     */
    private static int keysPressed;
    private static int keysLast;
    private static int keyHoldTicks;
    /**
     * Key bits gathered since the last frame. The latch merges them into keysDown and then clears
     * this field.
     */
    private static int keysQueued;
    /**
     * Release bits still to apply. Any bits left after a latch are cleared from keysDown at the
     * start of the next frame.
     */
    private static int keysJustReleased;
    /**
     * Drawing target for the current frame. Each paint points it at the back buffer's Graphics,
     * and it is also handed to Sprite.
     */
    private static Graphics graphics = null;
    /**
     * Selects both the update branch and the draw branch. The value -1 matches no branch, so the
     * frame only copies the buffer.
     */
    static int currentScreenState;
    private static long lastTime;
    /**
     * Set for the length of a paint call; a call that arrives while it is set returns at once.
     */
    private static boolean isPainting;
    /**
     * Off-screen image that every state draws into. The screen only ever receives a copy of it,
     * which keeps its contents while paused.
     */
    private Image backBuffer = null;
    private Graphics screenImageGraphics = null;
    /**
     * Milliseconds since the previous paint, capped at 1000.
     */
    private static int frameTime;
    private static long oldTime;
    private static int absoluteTime;
    /**
     * Incremented on every paint call that runs.
     */
    private static int fps;
    private static Random random;
    /**
     * List 4 of pack /2, loaded on the sixth splash frame.
     */
    private static int[] palette;
    private static InputStream resourceStream;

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
                graphics = screenImageGraphics;
                long timeAfterSleep = System.currentTimeMillis();
                currentTime = timeAfterSleep;
                // timeA is only set after an update, so this spans one update to the next. A clock
                // that moves backward gives a negative gap, which is clamped to 0.
                repairsRemaining = (int)(timeAfterSleep - timeA);
                if (repairsRemaining < 0) {
                    repairsRemaining = 0;
                }
                // A long gap between frames means the application was suspended
                if (timeAfterSleep - lastUpdateTime > 2000L && lastUpdateTime != -1L) {
                    // The startup states 0 and 1 and the states 10 and 11, which run loading
                    // steps, are not paused here, so their per-frame sequences finish even after a
                    // long gap.
                    if (currentScreenState != 0 && currentScreenState != 10 && currentScreenState != 11 && currentScreenState != 1) {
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
                    keysDown &= ~keysJustReleased;
                    keysLast &= ~keysJustReleased;
                    keysDown |= keysQueued;
                    // Only releases of keys that were also queued this frame survive, and they
                    // take effect next frame. Example: key bit 4 queued and released in the same
                    // interval gives keysDown 4 and keysPressed 4 now, and keysDown 0 on the next
                    // frame.
                    keysJustReleased &= keysQueued;
                    keysQueued = 0;
                    // Edge detection: if keysLast is 4 and keysDown becomes 6, keysPressed is 2,
                    // so a held key fires only once.
                    keysPressed = keysDown & ~keysLast;
                    keysLast = keysDown;
                    if (keysDown != 0) {
                        // Counts frames with any key down. It is never reset in this method.
                        ++keyHoldTicks;
                    }
                    // Cleared before the update and set again only if the update kept the same
                    // state, which is what allows this frame's draw step to run.
                    n = false;
                    previousState = currentScreenState;
                    try {
                        if (currentScreenState != 6) {
                            ++tick;
                        }
                        ++stateTick;
                        if (inputDelay > 0) {
                            --inputDelay;
                            pendingInput = -1;
                        }
                        switch (currentScreenState) {
                            case 0: {
                                // Each splash frame does one loading slice, so the splash
                                // animation keeps moving between slices. Frames after the seventh
                                // fall to the default branch, which waits for the splash to
                                // finish.
                                switch (stateTick) {
                                    case 1: {
                                        viewWidth = 128;
                                        loadStep = 1;
                                        // The array is handed to Actor as well, so both classes
                                        // index the same sprite slots.
                                        Actor.sprites = sprites = new Sprite[161];
                                        loadResource("/7");
                                        spriteFrames[159] = -1;
                                        loadAnimation(159, 5);
                                        splashActor = new Actor(0, null, 159, 0, 0, 3000);
                                        closeStream();
                                        break;
                                    }
                                    case 2: {
                                        loadStep = 2;
                                        spriteFrames[160] = -1;
                                        loadAnimation(160, 6);
                                        System.currentTimeMillis();
                                        break;
                                    }
                                    case 3: {
                                        System.gc();
                                        loadProgress = 0;
                                        loadStep = 3;
                                        // Defaults are reset first, then the stored record
                                        // replaces them. A record that is missing, not exactly 210
                                        // bytes, or whose first byte is not 8 skips the copy and
                                        // falls to the second reset below.
                                        resetSaveData(false);
                                        byte[] data = loadRecord("PanzerGeneral");
                                        saveData = data;
                                        if (data != null && data.length == 210) {
                                            if (data[0] == 8) {
                                                soundEnabled = data[2] == 1;
                                                hintsEnabled = data[3] == 1;
                                                tutorialEnabled = data[4] == 1;
                                                lastLevel = data[5];
                                                saveData[6] = data[6];
                                                vibrationMode = data[7];
                                                System.arraycopy(data, 58, levelMedals, 0, 12);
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
                                                    campaignLevels[campaign] = data[190 + offset++];
                                                    campaignCompleted[campaign] = data[190 + offset++] == 1;
                                                    campaignBonus[campaign] = data[190 + offset++] == 1;
                                                }
                                                // Leaves only after a successful restore, so the
                                                // reset that follows applies just to rejected
                                                // records.
                                                break;
                                            }
                                        }
                                        resetSaveData(false);
                                        break;
                                    }
                                    case 4: {
                                        loadStep = 5;
                                        ++loadProgress;
                                        break;
                                    }
                                    case 5: {
                                        loadStep = 6;
                                        ++loadProgress;
                                        loadResource("/2");
                                        loadTextBank(7);
                                        break;
                                    }
                                    case 6: {
                                        loadStep = 7;
                                        ++loadProgress;
                                        loadResource("/2");
                                        // Pack /2 is reopened for each list read, and each read is
                                        // closed before the next open.
                                        palette = (int[])loadList(4);
                                        closeStream();
                                        loadResource("/2");
                                        int[] values = (int[])loadList(5);
                                        levelTable = new byte[values.length];
                                        for (int idx = 0; idx < values.length; idx++) {
                                            levelTable[idx] = (byte)values[idx];
                                        }
                                        closeStream();
                                        break;
                                    }
                                    case 7: {
                                        loadStep = 8;
                                        ++loadProgress;
                                        closeStream();
                                        break;
                                    }
                                    // Runs on every frame from the eighth onward. The fonts load
                                    // only once the splash actor has finished, after which sprite
                                    // 159 is freed and the game moves to state 40.
                                    default: {
                                        if (splashActor == null) {
                                            loadStep = 9;
                                            loadProgress = -1;
                                            loadResource("/10");
                                            initFonts(readBytes(0), readBytes(1), new int[]{0, 1});
                                            closeStream();
                                            splashActor = null;
                                            if (sprites[159] != null) {
                                                sprites[159].release();
                                                sprites[159] = null;
                                            }
                                            setState(40);
                                            splashActive = false;
                                        }
                                        break;
                                    }
                                }
                                // The splash advances once per update frame. Dropping it when
                                // finished is what lets the default branch above go ahead.
                                if (splashActor != null) {
                                    splashActor.update(0);
                                    if (splashActor.isFinished()) {
                                        splashActor = null;
                                    }
                                }
                                // From the fourth frame onward, each frame's duration is added to
                                // the splash total.
                                if (stateTick > 3) {
                                    splashTime += (long)repairsRemaining;
                                }
                                break;
                            }
                            case 1: {
                                // Rises every frame of this state, independent of which slice
                                // stateTick selects.
                                ++loadProgress;
                                switch (stateTick) {
                                    case 0: {
                                        menuGraphics = graphics;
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
                                        loadIndex = 154;
                                        break;
                                    }
                                    case 3: {
                                        // Handles one sprite slot from 154 to 159 per frame.
                                        // Decrementing stateTick keeps the next frame on this
                                        // slice, and only slot 158 has data loaded, from pack
                                        // entry 4 (158 minus 154).
                                        if (loadIndex < 160) {
                                            if (sprites[loadIndex] == null) {
                                                sprites[loadIndex] = new Sprite();
                                                if (loadIndex == 158) {
                                                    sprites[loadIndex].load(readBytes(loadIndex - 154), 0);
                                                }
                                            }
                                            ++loadIndex;
                                            --stateTick;
                                            break;
                                        }
                                        // After slot 159 the pack is closed and loadIndex is reset
                                        // to 154 so the next slice starts over at the same range.
                                        closeStream();
                                        loadIndex = 154;
                                        break;
                                    }
                                    case 4: {
                                        // Repeats across frames for loadIndex 154 to 161. The call
                                        // with 161 still runs, and only then does the state go on
                                        // to the next slice, so eight calls are made in total.
                                        loadNextSprite();
                                        if (loadIndex < 161) {
                                            ++loadIndex;
                                            --stateTick;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        Actor.mapCursor = mapCursor = new Actor();
                                        Actor.menuCursor = menuCursor = new Actor(1, new int[]{0}, 52, 0, 0, -1);
                                        initMenu(18);
                                        // Split the text lines 420..491 into pages that fit on screen
                                        int linesPerPage = (menuHeight + 4) / (font.getHeight() + 4);
                                        int pageCount = 0;
                                        int first = 420;
                                        int last = 420 + linesPerPage;
                                        int[] pageStarts = new int[20];
                                        int[] pageEnds = new int[20];
                                        for (; last < 491; last += linesPerPage) {
                                            // Moves the page start past lines whose text has one
                                            // byte or fewer, so no page begins with a blank line.
                                            for (; PlayerUnitCampageUnits(first).length <= 1; first++) {}
                                            // Moves the page end back to the nearest short line
                                            // above it, so pages break at a blank line and not in
                                            // the middle of a paragraph.
                                            for (; PlayerUnitCampageUnits(last).length > 1 && last > first; last--) {}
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
                                        for (; PlayerUnitCampageUnits(first).length <= 1; first++) {}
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
                                        menuSelections = new int[newMenus.length];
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
                                        loadProgress = -3;
                                        break;
                                    }
                                    case 6: {
                                        playMusic(1, 0);
                                        loadProgress = -3;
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
                                refreshState();
                                break;
                            }
                            case 16: {
                                levelIndex = menuTarget;
                                refreshState();
                                break;
                            }
                            case 18: {
                                chooseNextUnit();
                                break;
                            }
                            case 19: {
                                // Example: a campaign whose first level is 6 and that has reached
                                // 3 levels resumes at level 8.
                                levelIndex = campaignFirstLevel[campaignIndex] + campaignLevels[campaignIndex] - 1;
                                refreshState();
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
                                        unitTypes = (int[][])loadArray(4, 2);
                                        closeStream();
                                        // Sets the total passed to paintProgress while unit
                                        // sprites load.
                                        loadTotal = unitTypes.length - 1;
                                        loadResource("/4");
                                        sprites[55] = new Sprite();
                                        sprites[55].load(readBytes(44), 0);
                                        sprites[56] = new Sprite();
                                        sprites[56].load(readBytes(45), 0);
                                    }
                                    if (step < unitTypes.length) {
                                        // Pack entries are stored 11 below the sprite slot, so
                                        // slot 55 comes from entry 44 and a slot of 60 from entry
                                        // 49.
                                        int firstSprite = unitTypes[step][5];
                                        int secondSprite = unitTypes[step][6];
                                        int spritePalette = unitTypes[step][19] == 0 ? 0 : 1;
                                        sprites[firstSprite] = new Sprite();
                                        sprites[firstSprite].load(readBytes(firstSprite - 11), 0);
                                        sprites[firstSprite].setPalette(spritePalette);
                                        sprites[secondSprite] = new Sprite();
                                        sprites[secondSprite].load(readBytes(secondSprite - 11), 0);
                                        sprites[secondSprite].setPalette(spritePalette);
                                    }
                                    // Once step reaches the last row, the pack is closed and the
                                    // state moves to 23. The progress total is also set to 50 for
                                    // what follows.
                                    if (stateTick == unitTypes.length) {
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
                                        mapCursor.animation = 0;
                                        mapCursor.frame = 0;
                                        initActorSlots();
                                        break;
                                    }
                                    case 2: {
                                        // The old sprite in slot 144 is released before its slot
                                        // is reloaded from entry 13 of pack /5.
                                        if (sprites[144] != null) {
                                            sprites[144].release();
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
                                        spriteFrames[64] = -1;
                                        loadAnimation(64, 53);
                                        break;
                                    }
                                    case 4: {
                                        spriteFrames[61] = -1;
                                        loadAnimation(61, 50);
                                        closeStream();
                                        setState(27);
                                        // Setting the next spawn to the current tick lets the
                                        // first effect in state 27 appear immediately.
                                        nextSpawnTick = tick;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 27: {
                                if (sceneId == 83) {
                                    int active = 0;
                                    for (int slot = 0; slot < 20; slot++) {
                                        if (effects[slot] != null) {
                                            active++;
                                        }
                                    }
                                    // New effects are spawned only while at most five of the
                                    // twenty slots are in use. Positions are random in a 128 by
                                    // 140 area scaled by 256, and the next spawn comes 0 to 10
                                    // ticks later.
                                    if (active <= 5 && nextSpawnTick <= tick) {
                                        spawnActor(64, 0, randomRange(0, 128) << 8, randomRange(0, 140) << 8, 23);
                                        nextSpawnTick = tick + randomRange(0, 10);
                                    }
                                    updateEffects();
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Outside scenes 37 to 47, a blocked input state discards pending input
                        // after every update.
                        if (inputBlocked && (sceneId < 37 || sceneId > 47)) {
                            pendingInput = -1;
                        }
                        if (sceneId == 84) {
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
                    if (previousState == currentScreenState) {
                        n = true;
                    }
                    // Marks the end of this update; the next frame measures repairsRemaining from
                    // here.
                    timeA = timeAfterSleep;
                    if (stateTick >= 0 && n) {
                        // Sprite output for this frame goes to the back buffer Graphics.
                        Sprite.setGraphics(graphics);
                        n = false;
                        frameCounter += 1L;
                        try {
                            switch (currentScreenState) {
                                case 0: {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 128, 140);
                                    if (splashActor != null) {
                                        // The point 64, 70 is the centre of the 128 by 140 play
                                        // area cleared just before.
                                        splashActor.paint(64, 70);
                                    }
                                    break;
                                }
                                case 1: {
                                    if (stateTick >= 0) {
                                        drawMessageBox(128, 108, 16);
                                        // The bar is filled according to stateTick out of six
                                        // slices, the same number of slices state 1 runs before
                                        // leaving.
                                        drawLoadingBar(stateTick, 6);
                                        Sprite.setGraphics(graphics);
                                        boldFont.drawString(new String(PlayerUnitCampageUnits(168)) + new String(PlayerUnitCampageUnits(169)), 64, 111, 3);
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
                                            setState(getMenuAction(6, menuSelections[6]));
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    // Each menu handler may call setState. The menu is drawn only
                                    // if the state is still the same, so a new screen is not
                                    // overdrawn by the old menu.
                                    if (currentScreenState == 5) {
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
                                            setItemValue(1, menuSelections[1], 140);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 140: {
                                            toggleSound();
                                            setItemValue(1, menuSelections[1], 139);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 178: {
                                            helpReturnState = 12;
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
                                            menuTarget = levelIndex;
                                            setMenuItem(43, 16, 6);
                                            break;
                                        }
                                        case 500: {
                                            // Records 24 as the state that help returns to from
                                            // here; the other help entry records 12.
                                            helpReturnState = 24;
                                            setMenuItem(48, 11, 6);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if (currentScreenState == 6) {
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
                                    if (currentScreenState == 7) {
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
                                    drawLoadingBar(stateTick, 5);
                                    boldFont.setPalette(0);
                                    boldFont.drawText(PlayerUnitCampageUnits(168), 64, 111, 3);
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
                                            // chooseNextUnit directly, without passing through the
                                            // difficulty menu.
                                            difficulty = 2;
                                            chooseNextUnit();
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
                                    if (currentScreenState != 12 && currentScreenState != 17) break;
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
                                        pauseImage = null;
                                        break;
                                    }
                                    // A full redraw needs all six low bits of redrawFlags set. It
                                    // clears them, then draws the background and both text lines.
                                    if (redrawFlags == 63) {
                                        graphics.setClip(0, 0, 128, 140);
                                        redrawFlags &= ~0x3f;
                                        graphics.drawImage(pauseImage, 0, 0, 0);
                                        font.setPalette(0);
                                        font.drawText(PlayerUnitCampageUnits(167), 64, 119, 17);
                                        font.drawText(PlayerUnitCampageUnits(173), 64, 138, 33);
                                        break;
                                    }
                                    // On the other frames only the prompt row is redrawn, so the
                                    // rest of the screen is left as drawn.
                                    graphics.setClip(0, 119, 128, font.getHeight());
                                    // Blink the prompt line
                                    if (stateTick % 8 > 2) {
                                        // stateTick modulo 8 from 3 to 7 covers the prompt with
                                        // the background, so the text shows on three of every
                                        // eight frames.
                                        graphics.drawImage(pauseImage, 0, 0, 0);
                                        break;
                                    }
                                    font.setPalette(0);
                                    font.drawText(PlayerUnitCampageUnits(167), 64, 119, 17);
                                    break;
                                }
                                case 20: {
                                    paintLoading();
                                    break;
                                }
                                case 22: {
                                    paintProgress(loadTotal);
                                    break;
                                }
                                case 24: {
                                    int choice;
                                    if ((choice = updateMenu(5)) >= 0) {
                                        // Level entries are text ids that start at 184, so the
                                        // entry with id 186 selects level 2.
                                        levelIndex = choice - 184;
                                        refreshState();
                                    }
                                    if (choice == -2) {
                                        setState(25);
                                    }
                                    if (currentScreenState == 24) {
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
                                            if (difficulty == 1 && campaignLevels[campaignIndex] > 1) {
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
                                    if (currentScreenState == 25) {
                                        drawMenu(4);
                                    }
                                    break;
                                }
                                case 26: {
                                    paintProgress(loadCount);
                                    break;
                                }
                                case 27: {
                                    graphics.setClip(0, 0, 128, 140);
                                    if (sceneId == 83) {
                                        paintEffects(16);
                                    }
                                    break;
                                }
                                case 30: {
                                    // Any newly pressed key within the mask 0x814020 leaves this
                                    // screen.
                                    if ((keysPressed & 0x814020) != 0) {
                                        setState(32);
                                    }
                                    if (currentScreenState == 30) {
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
                                    font.setPalette(1);
                                    font.drawText(PlayerUnitCampageUnits(24), 64, 14, 17);
                                    font.setPalette(0);
                                    font.drawText(PlayerUnitCampageUnits(25), 14, 28, 20);
                                    font.drawText(PlayerUnitCampageUnits(26), 14, 38, 20);
                                    font.drawText(PlayerUnitCampageUnits(27), 14, 48, 20);
                                    font.drawText(PlayerUnitCampageUnits(30), 14, 58, 20);
                                    font.setPalette(1);
                                    font.drawText(PlayerUnitCampageUnits(29), 14, 78, 20);
                                    // Level score: enemy losses plus accuracy minus own losses
                                    int side;
                                    // The enemy side is 1 when findIdleSlot returns 0, and 0 for
                                    // any other value.
                                    int enemy = (side = findIdleSlot()) == 0 ? 1 : 0;
                                    int killScore = 100 * (unitsStarting[enemy] - unitsRemaining[enemy]);
                                    // Twenty points per percent of shots that hit; 15 hits from 20
                                    // shots give 75 percent and 1500 points. With no shots fired
                                    // the result is 0, which avoids dividing by zero.
                                    int accuracyScore = 20 * (shotsFired > 0 ? shotsHit * 100 / shotsFired : 0);
                                    // Both branches of this conditional yield the absolute value,
                                    // so each lost unit costs 30 points. Two losses give 60, which
                                    // the next line subtracts.
                                    int lossScore = -30 * (unitsStarting[side] - unitsRemaining[side]) >= 0 ? -30 * (unitsStarting[side] - unitsRemaining[side])
                                            : -(-30 * (unitsStarting[side] - unitsRemaining[side]));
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
                                    if (!practiceMode && difficulty == 0 && bestScore < levelScore) {
                                        writeInt(saveData, 142 + (levelIndex << 2), levelScore);
                                        totalScore = totalScore - bestScore + levelScore;
                                    }
                                    // Example: 125000 ms of play shows as 2:05, because seconds
                                    // under ten get a leading zero.
                                    int seconds = (int)(playTime / 1000L) % 60;
                                    int minutes = (int)(playTime / 60000L);
                                    font.setPalette(0);
                                    font.drawString("" + killScore, 114, 28, 24);
                                    font.drawString("" + accuracyScore, 114, 38, 24);
                                    // The loss value is drawn with a minus sign prefixed.
                                    font.drawString("-" + lossScore, 114, 48, 24);
                                    font.drawString(minutes + (seconds < 10 ? ":0" : ":") + seconds, 114, 58, 24);
                                    font.drawString("" + levelScore, 114, 78, 24);
                                    // The first and last entries of units are prepared and
                                    // refreshed on every frame this screen is shown.
                                    prepareUnit(units[0]);
                                    prepareUnit(units[unitCount - 1]);
                                    units[0].refresh();
                                    units[unitCount - 1].refresh();
                                    break;
                                }
                                case 32: {
                                    updateSoftKeys(175, 174);
                                    switch (updateMenu(2)) {
                                        case 139: {
                                            toggleSound();
                                            setItemValue(2, menuSelections[2], 140);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 140: {
                                            toggleSound();
                                            setItemValue(2, menuSelections[2], 139);
                                            redrawFlags |= 1;
                                            break;
                                        }
                                        case 146: {
                                            setItemValue(2, menuSelections[2], 147);
                                            redrawFlags |= 1;
                                            // The vibration entries swap their label between text
                                            // ids 146 and 147, and each sets vibrationMode before
                                            // calling applySettings.
                                            vibrationMode = 1;
                                            applySettings();
                                            break;
                                        }
                                        case 147: {
                                            setItemValue(2, menuSelections[2], 146);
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
                                    if (currentScreenState == 32) {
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
                                    if (currentScreenState == 33) {
                                        drawMenu(3);
                                    }
                                    break;
                                }
                                case 34: {
                                    if (updateMenu(12) == -2) {
                                        setState(aboutReturnState);
                                    }
                                    if (currentScreenState == 34) {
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
                                            // Queues action 6 in the first slot of pendingActions
                                            // and returns to play.
                                            pendingActions[0] = 6;
                                            setState(4);
                                            break;
                                        }
                                        case 537: {
                                            setState(4);
                                            // The current turn adds at most 45000 ms to the total,
                                            // so a 60000 ms turn counts as 45000. The result is
                                            // saved for the side that findIdleSlot returns.
                                            playTime += turnTime >= 45000L ? 45000L : turnTime;
                                            saveLevelResult(true, findIdleSlot());
                                            break;
                                        }
                                        case 538: {
                                            setState(4);
                                            playTime += turnTime >= 45000L ? 45000L : turnTime;
                                            saveLevelResult(false, findIdleSlot());
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if (currentScreenState == 35) {
                                        drawMenu(7);
                                    }
                                    break;
                                }
                                case 36: {
                                    if ((keysPressed & 0x814020) != 0) {
                                        setState(7);
                                    }
                                    if (currentScreenState == 36) {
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
                                    if (currentScreenState == 39) {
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
                                            sprites[160].release();
                                            sprites[160] = null;
                                        }
                                    }
                                    if (currentScreenState == 40) {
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
                            // A drawing failure is recorded together with the current loadStep, so
                            // the message shows which startup step was running.
                            recordError(e, "paint: " + loadStep);
                        }
                        // Debug overlay with the version and the last recorded error
                        if (graphics != null) {
                            Font debugFont = Font.getFont(0, 1, 8);
                            // Shown only in debug mode. Each line is drawn four times in black,
                            // offset by one pixel, and then once in the original color, which
                            // gives the text an outline.
                            if ((errorMessage != null || lastException != null) && debugMode) {
                                String exceptionText = lastException.toString();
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
                                graphics.drawString(errorMessage, 6, 30, 20);
                                graphics.drawString(errorMessage, 4, 30, 20);
                                graphics.drawString(errorMessage, 5, 31, 20);
                                graphics.drawString(errorMessage, 5, 29, 20);
                                graphics.setColor(color);
                                graphics.drawString(errorMessage, 5, 30, 20);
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
                currentScreenState = -1;
            }
            isPainting = false;
        }
    }
}
