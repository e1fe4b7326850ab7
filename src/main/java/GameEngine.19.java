/*
 * Runs the whole game loop from inside paint. Each call measures elapsed time, turns the key
 * events gathered since the last frame into per-frame masks, and runs one update step of the state
 * machine chosen by gameState: staged loading, menus, play, the Bluetooth handshake and the intro.
 * It then polls the Bluetooth link, draws the frame for the current state into a back buffer, and
 * copies that buffer to the screen. Heavy loading is split across successive paints by switching
 * on animationPhase, so each paint does a bounded slice of work. Almost all state is static and
 * shared with Screen, Unit, BluetoothLink and MessageBox.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The Canvas is the single driver. Update and drawing both happen in paint rather than in a
 * separate loop, so nothing advances unless something keeps requesting repaints.
 */
public final class GameEngine extends Canvas implements Runnable {
    private static int[] tileValues;
    private static int[] tileOffsets;
    private static int[][] flagRects;
    private static byte[][] preloadFrames;
    /**
     * Bit set of regions to redraw. Code here writes -1 to force a full redraw, tests bit 8 in
     * state 6, and sets bit 0x80 before paintScreen.
     */
    private static int dirtyFlags;
    /**
     * Sprite slots indexed by fixed numbers. The 159-entry array is created in boot phase 1 and is
     * the same array as Unit.spriteTable, so a slot released here is also gone for units.
     */
    static Screen[] sprites;
    private static Screen currentSound;
    private static Screen activeSprite;
    private static Screen cursorSprite;
    private static BluetoothLink engine;
    static int randomSeed;
    private static String statusText;
    private static String appNameKey;
    private static boolean paused;
    static int difficulty;
    private static boolean paused2;
    private static int pendingLevel;
    private static boolean loaded2;
    private static boolean inBattle;
    /**
     * Wall-clock time read at the start of each unpaused update. frameDelta is measured against
     * frameTime, which is only stored after the update finishes.
     */
    private static long clockMillis;
    private static int frameDelta;
    private static long frameTime;
    private static long frameCount;
    private static boolean dirty;
    private static Image backBuffer;
    static Graphics graphics;
    private static boolean particlesActive;
    private static boolean vibrateOn;
    /**
     * Game tick counter. It is frozen in state 6 and while inBattle holds, and it paces the
     * every-32-ticks Bluetooth check and the effect spawning in state 27.
     */
    private static int animFrame;
    /**
     * Per-state step counter, incremented once per unpaused paint. Loading states switch on it to
     * spread work over several frames.
     */
    private static int animationPhase;
    /**
     * Holds gameState as it was before this frame's update. Drawing only happens when the update
     * left the state unchanged.
     */
    private static int clipMinX;
    /**
     * Countdown in frames. While it is positive every frame is fully redrawn, and when it reaches
     * zero the 1200 ms pendingLevel timer starts.
     */
    private static int clipMinY;
    public static int heading;
    public static int cameraPixelX;
    public static int cameraPixelY;
    private static boolean inputLocked;
    static boolean autoPlay;
    private static long elapsedMs;
    private static Unit currentEffect;
    private static int loadStepCount;
    static int difficulty2;
    private static boolean musicPlaying;
    private static int energy;
    private static boolean keyHeld;
    private static boolean[] blockedTiles;
    private static int[] colorTable2;
    private static int[] colorTableAlt;
    private static int[] cellTypes;
    private static Unit[] enemies;
    private static boolean cityOwned;
    private static boolean dialogOpen;
    private static byte[] animFrames;
    private static int[] indexMap;
    private static boolean alertPending;
    public static int score;
    public static int scoreBonus;
    private static boolean repaintFlag;
    private static boolean keyRepeat;
    static int mapWidth2;
    private static byte[] savedFlags;
    static int[][] cellCounts;
    static int[][][] frameData;
    static int[][] animSequences;
    private static boolean autoMove;
    private static boolean musicEnabled;
    static int gameState3;
    private static boolean soundOn;
    private static boolean[] unitAlive;
    private static boolean[] unitMoved;
    private static boolean[] unitAttacked;
    private static int[] barWidth;
    private static int[] barOffsets;
    private static int stepIndex;
    static int activeIndex;
    static int chapterEndMark;
    private static boolean firstCall;
    private static Unit blankEntity;
    private static boolean airAllowed;
    public static boolean cameraLocked;
    private static int[] bestScores;
    private static int campaignIndex;
    static byte[] tileFlags;
    /**
     * Lookup from a key index to a bit in the key masks, built once in boot phase 1. Indices that
     * are never assigned stay 0 and so contribute no bit.
     */
    private static int[] keyBits;
    private static int campaignCount;
    private static long fadeTimer;
    private static int introPhase;
    private static int[] commandCodes;
    private static int fpsLimit;
    private static int frameDelay;
    static boolean busy;
    private static int caseState;
    private static boolean saveRequested;
    static boolean btReady;
    static boolean btConnected;
    private static int btStep;
    private static String btMessage;
    static boolean btConnecting;
    static long btStartTime;
    /**
     * Milliseconds left before a Bluetooth wait is treated as failed. Callers reduce it by
     * frameDelta.
     */
    static int btTimeout;
    private static int btPhase;
    private static boolean allowed;
    private static int[] menuValues;
    private static boolean fastMode;
    static int currentScene;
    private static int drawPass;
    private static boolean halted;
    private static boolean sceneLocked;
    private static int nextEventTick;
    static byte[] saveData;
    private static boolean bgmLoop;
    private static boolean introPlaying;
    private static int pendingCursor;
    private static int holdTicks;
    /**
     * Bits of keys treated as down this frame. The other masks below are derived from it during
     * the input fold at the top of each update.
     */
    private static int keyHeldMask;
    private static int firedFrames;
    /**
     * This frame's snapshot of keyHeldMask. It becomes the previous-frame mask that firedFrames is
     * computed against on the next update.
     */
    private static int heldFrames;
    private static int keyTicks;
    private static int keysReleasedNow;
    private static int keysClear;
    private static int flashTimer;
    /**
     * Milliseconds each of the first 24 key bits has been held during play. This only accumulates
     * in state 4 with the extra conditions checked below.
     */
    static int[] hitCounts;
    private static Graphics screenGraphics2 = null;
    private static DirectGraphics directGraphics = null;
    static int gameState;
    private static long nowMs;
    private static boolean inPaint;
    private static MIDlet midlet;
    /**
     * Image copied to the real screen at the end of every paint, paused or not.
     * backBufferGraphicsCopy is the Graphics that all drawing writes to.
     */
    private Image backBuffer3 = null;
    private Graphics backBufferGraphicsCopy = null;
    private static int dtMs;
    private static long lastPaintMs;
    private static int totalMs;
    private static int paintCount;
    private static int[] pointerX;
    private static int[] pointerY;

    public final void paint(Graphics graphics) {
        // Guard against re-entrant paint calls. A nested call returns at once without drawing or
        // copying anything.
        if (inPaint) {
            return;
        }
        inPaint = true;
        nowMs = System.currentTimeMillis();
        // Paint-to-paint time, capped at one second. A 3000 ms stall therefore adds only 1000 to
        // totalMs.
        dtMs = (int) (nowMs - lastPaintMs);
        if (dtMs > 1000) {
            dtMs = 1000;
        }
        lastPaintMs = nowMs;
        totalMs += dtMs;
        paintCount++;
        try {
            screenGraphics2 = backBufferGraphicsCopy;
            if (directGraphics == null) {
                // The DirectGraphics wrapper is fetched once and then reused for every later
                // frame.
                directGraphics = DirectUtils.getDirectGraphics(screenGraphics2);
            }
            long l = clockMillis = System.currentTimeMillis();
            frameDelta = (int) (l - frameTime);
            // A backwards clock step yields 0 rather than a negative delta, which would otherwise
            // run the timers and countdowns backwards.
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            // While paused2 is set there is no update and no draw. The last back-buffer contents
            // are still shown, and frameTime is not advanced, so the first delta after the pause
            // spans the whole paused time.
            if (!paused2) {
                if (holdTicks > 0) {
                    holdTicks--;
                }
                // Key fold. Bits in keysClear are dropped first and bits in keysReleasedNow are
                // added after, so a key that went down and up between frames still reads as down
                // for one frame.
                keyHeldMask &= ~keysClear;
                heldFrames &= ~keysClear;
                keyHeldMask |= keysReleasedNow;
                // Held time is only counted during play (gameState 4) with gameState3 0 and
                // difficulty2 -1. A bit that is also set in flashTimer is skipped.
                if (gameState3 == 0 && difficulty2 == -1 && gameState == 4) {
                    // accumulate how long each key has been held
                    for (int i1 = 0; i1 < 24; i1++) {
                        if ((keyHeldMask & (1 << i1)) != 0 && (flashTimer & (1 << i1)) == 0) {
                            hitCounts[i1] += frameDelta;
                        }
                    }
                }
                // keysClear keeps only the bits that were re-added this frame, so those bits are
                // removed on the next fold. Example: a press and release both in frame N shows the
                // key down in N and up in N+1.
                keysClear &= keysReleasedNow;
                keysReleasedNow = 0;
                // firedFrames holds only the keys that are down now but were not down last frame.
                // Example: held 0x10 then 0x50 gives firedFrames 0x40.
                firedFrames = keyHeldMask & ~heldFrames;
                heldFrames = keyHeldMask;
                if (keyHeldMask != 0) {
                    keyTicks++;
                }
                loaded2 = false;
                // Snapshot taken before the update. If any handler changes gameState, the
                // comparison after the update fails and drawing is skipped for this paint.
                clipMinX = gameState;
                try {
                    // inBattle requires mode two, a state other than 6, the link's extendedTimeout
                    // flag, and busy being clear. While it holds, the animFrame tick is frozen.
                    inBattle = isModeTwo() && gameState != 6 && engine.extendedTimeout && !busy;
                    if (gameState != 6 && !inBattle) {
                        animFrame++;
                    }
                    animationPhase++;
                    // When clipMinY reaches zero on this frame, pendingLevel is set to 1200 ms.
                    // The countdown near the end of paint later fires pendingCursor from it.
                    if (clipMinY > 0) {
                        clipMinY--;
                        dirtyFlags = -1;
                        if (clipMinY == 0) {
                            pendingLevel = 1200;
                        }
                    }
                    // A URL queued by MessageBox is handed to the platform exactly once. gameState
                    // is then set to -1, which matches no update or draw case.
                    if (MessageBox.pendingUrl != null) {
                        platformRequestUrl(MessageBox.pendingUrl);
                        MessageBox.pendingUrl = null;
                        gameState = -1;
                    }
                    switch (gameState) {
                        case 0:
                            // Boot sequence: each paint runs one numbered phase, and every phase
                            // from 11 onward reaches the default branch.
                            switch (animationPhase) {
                                case 1:
                                    // Phase 1 allocates the shared sprite table and menu values
                                    // and loads the splash sprites. The splash animation starts
                                    // playing from this phase on.
                                    menuValues = new int[123];
                                    Unit.spriteTable = sprites = new Screen[159];
                                    loadLevel("/7");
                                    ensureSprite(154, 2);
                                    // Each of these ensureSprite calls is preceded by writing the
                                    // same value into commandCodes at that sprite's slot.
                                    commandCodes[157] = 268435455;
                                    ensureSprite(157, 5);
                                    commandCodes[158] = 268435455;
                                    ensureSprite(158, 6);
                                    commandCodes[156] = 268435455;
                                    ensureSprite(156, 4);
                                    sprites[156].buildFrames(0, 0, -1, -1);
                                    // The splash animation is a Unit on sprite 157. It is drawn at
                                    // the screen centre by draw case 0 until it reports that its
                                    // animation is done.
                                    currentEffect = new Unit(0, null, 157, 0, 0, 3000);
                                    releaseResources();
                                    MessageBox.init(GloftPZSF.instance);
                                    (keyBits = new int[40])[0] = 0;
                                    keyBits[21] = 1024;
                                    keyBits[32] = 2048;
                                    keyBits[23] = 4096;
                                    keyBits[24] = 8192;
                                    keyBits[1] = 1;
                                    keyBits[2] = 2;
                                    keyBits[3] = 4;
                                    keyBits[4] = 8;
                                    keyBits[5] = 16;
                                    keyBits[6] = 32;
                                    keyBits[7] = 64;
                                    keyBits[8] = 128;
                                    keyBits[9] = 256;
                                    keyBits[10] = 512;
                                    keyBits[11] = 524288;
                                    keyBits[25] = 8470560;
                                    keyBits[26] = 4227072;
                                    break;

                                case 2:
                                    try {
                                        // Probes for the Bluetooth API class. If it is absent,
                                        // Class.forName throws, the catch swallows it, and engine
                                        // stays null, which the polling block after the switch
                                        // checks for.
                                        if (Class.forName("javax.bluetooth.LocalDevice") != null) {
                                            engine = new BluetoothLink();
                                        }
                                    } catch (Exception e1) {}
                                    // The low 32 bits of the current time seed the random
                                    // generator.
                                    randomSeed = (int) System.currentTimeMillis();
                                    break;

                                case 3: {
                                    System.gc();
                                    loadStepCount = 0;
                                    loadTables();
                                    initSettings(false);
                                    // Settings are first reset to defaults. They are then
                                    // overwritten from the stored record only when it exists, is
                                    // exactly 463 bytes long, and starts with version byte 8.
                                    byte[] data = loadRecord("PanzerGeneral");
                                    saveData = data;
                                    // saved settings record: version byte 8, fixed size 463
                                    if (data != null && data.length == 463) {
                                        if (data[0] == 8) {
                                            vibrateOn = data[2] == 1;
                                            allowed = data[3] == 1;
                                            soundOn = data[4] == 1;
                                            campaignIndex = data[5];
                                            saveData[6] = data[6];
                                            difficulty = data[7];
                                            campaignCount = data[8];
                                            System.arraycopy(data, 90, savedFlags, 0, 13);
                                            for (int i2 = 0; i2 < 24; i2++) {
                                                // Score i is read at offset 103 plus 4 times i. For
                                                // example, i = 5 reads from 123, and the last score,
                                                // i = 23, reads bytes 195 to 198.
                                                bestScores[i2] = readInt(data, 103 + (i2 << 2));
                                            }
                                            applySettings();
                                            int pos = 0;
                                            // Each of the five records takes four consecutive
                                            // bytes: alive, bar width, moved and attacked. pos
                                            // walks through them, so record 2 starts at 343 + 8 =
                                            // 351.
                                            for (int i3 = 0; i3 < 5; i3++) {
                                                unitAlive[i3] = data[343 + pos++] == 1;
                                                barWidth[i3] = data[343 + pos++];
                                                unitMoved[i3] = data[343 + pos++] == 1;
                                                unitAttacked[i3] = data[343 + pos++] == 1;
                                            }
                                            byte nameLength;
                                            // The length byte is signed and only a positive value
                                            // loads a name. The bytes are decoded with the
                                            // platform default charset into the link's peerName.
                                            if ((nameLength = data[363]) > 0) {
                                                byte[] nameBytes = new byte[nameLength];
                                                System.arraycopy(data, 364, nameBytes, 0, nameLength);
                                                engine.peerName = new String(nameBytes);
                                            }
                                            // This break leaves the switch, so the second
                                            // initSettings call below runs only when the record is
                                            // missing or does not match.
                                            break;
                                        }
                                    }
                                    initSettings(false);
                                    break;
                                }

                                case 4:
                                    loadStepCount++;
                                    break;

                                // Phases 5 to 7 each load one base Screen. Slot 0 becomes
                                // activeSprite, which draws text. Any frames listed in
                                // preloadFrames for that slot are built before loading is
                                // finished.
                                case 5:
                                    loadStepCount++;
                                    loadLevel("/2");
                                    sprites[0] = new Screen();
                                    (activeSprite = sprites[0]).load(readBytes(0), 0);
                                    if (hasPreloadFrames(0)) {
                                        for (int i1 = 0; i1 < preloadFrames[0].length; i1++) {
                                            activeSprite.buildFrames(preloadFrames[0][i1], 0, -1, -1);
                                        }
                                    }
                                    activeSprite.finishLoad();
                                    break;

                                case 6:
                                    loadStepCount++;
                                    sprites[1] = new Screen();
                                    (currentSound = sprites[1]).load(readBytes(1), 0);
                                    if (hasPreloadFrames(1)) {
                                        for (int i1 = 0; i1 < preloadFrames[1].length; i1++) {
                                            currentSound.buildFrames(preloadFrames[1][i1], 0, -1, -1);
                                        }
                                    }
                                    currentSound.finishLoad();
                                    break;

                                case 7:
                                    loadStepCount++;
                                    sprites[2] = new Screen();
                                    (cursorSprite = sprites[2]).load(readBytes(2), 0);
                                    if (hasPreloadFrames(2)) {
                                        for (int i1 = 0; i1 < preloadFrames[2].length; i1++) {
                                            cursorSprite.buildFrames(preloadFrames[2][i1], 0, -1, -1);
                                        }
                                    }
                                    // The cursor Screen finishes with buildCache(5) rather than
                                    // finishLoad like the two slots before it.
                                    cursorSprite.buildCache(5);
                                    break;

                                case 8:
                                    loadStepCount++;
                                    // One byte array, read once, is shared by all three base
                                    // Screens rather than loaded three times.
                                    activeSprite.sharedData = readBytes(3);
                                    currentSound.sharedData = activeSprite.sharedData;
                                    cursorSprite.sharedData = activeSprite.sharedData;
                                    break;

                                case 9:
                                    loadStepCount++;
                                    loadLevel("/2");
                                    // Two resources from the same pack are loaded as int arrays
                                    // into pointerX and pointerY before the pack is released.
                                    pointerX = (int[]) loadResource(4);
                                    pointerY = (int[]) loadResource(5);
                                    releaseResources();
                                    break;

                                case 10:
                                    loadStepCount++;
                                    releaseResources();
                                    break;

                                // Phases 11 and beyond wait until the splash Unit has finished and
                                // been cleared. Only then are the menu sprites loaded, the splash
                                // sprite released, and the intro (state 80) entered.
                                default:
                                    if (currentEffect == null) {
                                        // loadStepCount is set to -1 here, after being counted up
                                        // by one for each of phases 4 through 10.
                                        loadStepCount = -1;
                                        loadLevel("/10");
                                        loadSpriteSet(readBytes(0), readBytes(1), new int[]{0, 1});
                                        releaseResources();
                                        currentEffect = null;
                                        if (sprites[157] != null) {
                                            sprites[157].release();
                                            sprites[157] = null;
                                        }
                                        setGameState(80);
                                    }
                                    break;
                            }
                            // Each boot frame the splash animation is kept on action 0. Clearing
                            // it once it is done is what lets the default branch proceed.
                            if (currentEffect != null) {
                                currentEffect.trySetAction(0);
                                if (currentEffect.isAnimationDone()) {
                                    currentEffect = null;
                                }
                            }
                            // elapsedMs only starts accumulating after the first three boot
                            // phases, which do the bulk allocation and settings loading.
                            if (animationPhase > 3) {
                                elapsedMs += frameDelta;
                            }
                            break;

                        case 1:
                            loadStep();
                            break;

                        case 4:
                            updateGame();
                            break;

                        case 10:
                            loadStage();
                            break;

                        case 11:
                            // Reload sequence toward the target state in caseState. The phases
                            // unload level and menu sprites, reload the menu set and tables, and
                            // then switch state. A target of 18 jumps straight to phase 6 and
                            // skips all the reloading.
                            if (caseState == 18) {
                                animationPhase = 6;
                            }
                            if (animationPhase == 0) {
                                resetGame();
                            } else if (animationPhase == 1) {
                                unloadLevelSprites();
                            } else if (animationPhase == 2) {
                                unloadMenuSprites();
                            } else if (animationPhase == 3) {
                                loadLevel("/10");
                                loadSpriteSet(readBytes(0), readBytes(1), new int[]{0, 1});
                                releaseResources();
                            } else if (animationPhase == 4) {
                                loadTables();
                            } else if (animationPhase == 5) {
                                refreshStatus();
                            } else if (animationPhase == 6) {
                                discardScenes();
                                setGameState(caseState);
                                // A save request left pending during the reload is served by
                                // pushing scene 49 once the target state is active.
                                if (saveRequested) {
                                    pushScene(49);
                                    saveRequested = false;
                                }
                                processPending();
                            }
                            System.gc();
                            break;

                        case 15:
                            // The chapter states differ only in where loading starts: state 15
                            // starts at step 0, state 16 at chapterEndMark, and state 19 at the
                            // last entry of the active bar.
                            stepIndex = 0;
                            loadChapter();
                            break;

                        case 16:
                            stepIndex = chapterEndMark;
                            loadChapter();
                            break;

                        case 18:
                            updateSubMenu();
                            break;

                        case 19:
                            // Last entry of the active bar. For example, offset 5 and width 3 give
                            // step 7.
                            stepIndex = barOffsets[activeIndex] + barWidth[activeIndex] - 1;
                            loadChapter();
                            break;

                        case 20: {
                            // j becomes 1 only once inputLocked and autoPlay are both set. Until
                            // then the handshake waits here and counts down btTimeout.
                            int j;
                            if (inputLocked && autoPlay) {
                                j = 1;
                            } else {
                                // The two-byte message 6, 0 is sent once on entry to this state.
                                // inputLocked then stops it from being sent again, and a failed
                                // send reports error 1 through the link.
                                if (!inputLocked) {
                                    BluetoothLink link = engine;
                                    try {
                                        // The stream is presized to the link's send buffer length.
                                        // Only the two written bytes are passed to send.
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream(link.sendBuffer.length);
                                        DataOutputStream out;
                                        (out = new DataOutputStream(stream)).writeByte(6);
                                        out.writeByte(0);
                                        link.send(stream.toByteArray());
                                    } catch (Exception e1) {
                                        link.handleError(1, true);
                                    }
                                    inputLocked = true;
                                }
                                j = 0;
                            }
                            if (j == 0) {
                                btTimeout -= frameDelta;
                                // When the wait runs out, error 1 is raised. The error block after
                                // the switch then routes the game through state 11 to state 12.
                                if (btTimeout <= 0) {
                                    engine.handleError(1, true);
                                }
                                break;
                            }
                            // The peer answered: the scene stack is cleared and play starts in
                            // state 4 with no current scene.
                            discardScenes();
                            currentScene = -1;
                            setGameState(4);
                            break;
                        }

                        case 21:
                            // While no attempt is in progress, either a new connection is tried or
                            // connecting is abandoned. Leaving means showing scene 121 and
                            // assigning state 12 directly.
                            if (!btConnecting) {
                                if (btStep > 6 || engine.isConnected()) {
                                    setScene(121, 0);
                                    gameState = 12;
                                } else {
                                    BluetoothLink bluetoothlink1 = engine;
                                    if (bluetoothlink1.connectState == -2) {
                                        setScene(121, 0);
                                        gameState = 12;
                                    } else if (btPhase > -1 && btPhase < 4) {
                                        engine.connect(engine.serviceRecords[btPhase][0].getConnectionURL(0, false));
                                        btStep = 8;
                                    } else if (btPhase == 4) {
                                        btMessage = shiftHexToken(engine.peerName, btStep);
                                        engine.connect(btMessage);
                                        btStep += 2;
                                    }
                                }
                            }
                            // Hard limit of 20 seconds from btStartTime. After that the link is
                            // dropped and btStep is set to 8, which forces the exit branch on the
                            // next idle pass.
                            if (System.currentTimeMillis() - btStartTime > 20000L) {
                                engine.disconnect();
                                btConnecting = false;
                                btStep = 8;
                            }
                            break;

                        case 22: {
                            // k is animationPhase - 1. k = 0 loads the unit table and the fixed
                            // sprites 55 to 60. Every k below the table length loads the two
                            // sprites named in row k, and k equal to the length finishes. A table
                            // of 10 rows therefore takes phases 1 to 11.
                            int k = animationPhase - 1;
                            if (k >= 0) {
                                if (k == 0) {
                                    loadLevel("/11");
                                    cellCounts = (int[][]) loadObject(4, 2);
                                    releaseResources();
                                    // While in this state, fpsLimit holds the last row index,
                                    // which drawLoadingScreen uses as its total. It is set back to
                                    // 50 when loading finishes.
                                    fpsLimit = cellCounts.length - 1;
                                    loadLevel("/4");
                                    sprites[58] = new Screen();
                                    sprites[58].load(readBytes(47), 0);
                                    sprites[59] = new Screen();
                                    sprites[59].load(readBytes(48), 0);
                                    sprites[55] = new Screen();
                                    sprites[55].load(readBytes(44), 0);
                                    sprites[56] = new Screen();
                                    sprites[56].load(readBytes(45), 0);
                                    sprites[57] = new Screen();
                                    sprites[57].load(readBytes(46), 0);
                                    sprites[60] = new Screen();
                                    sprites[60].load(readBytes(49), 0);
                                }
                                if (k < cellCounts.length) {
                                    // Columns 5 and 6 of a row are sprite slots. Each is loaded
                                    // from resource id slot - 11, so slot 60 reads resource 49,
                                    // and column 19 being non-zero selects variant 1.
                                    int i = cellCounts[k][5];
                                    int j1 = cellCounts[k][6];
                                    int k1 = cellCounts[k][19] == 0 ? 0 : 1;
                                    sprites[i] = new Screen();
                                    sprites[i].load(readBytes(i - 11), 0);
                                    sprites[i].setVariant(k1);
                                    sprites[j1] = new Screen();
                                    sprites[j1].load(readBytes(j1 - 11), 0);
                                    sprites[j1].setVariant(k1);
                                }
                                if (k == cellCounts.length) {
                                    releaseResources();
                                    fpsLimit = 50;
                                    setGameState(23);
                                }
                            }
                            break;
                        }

                        case 26:
                            // Effects-scene loading runs over five phases. Phase 4 sends the game
                            // to state 27 and starts the spawn timer at the current tick.
                            if (animationPhase == 0) {
                                blankEntity.posX = 0;
                                blankEntity.posY = 0;
                                initEffects();
                            } else if (animationPhase == 1) {
                                // nothing to load in this step
                            } else if (animationPhase == 2) {
                                // Any earlier copy of sprite 142 is released first so that the two
                                // setTileFlag calls take effect on a fresh load.
                                if (sprites[142] != null) {
                                    sprites[142].release();
                                    sprites[142] = null;
                                }
                                loadLevel("/5");
                                setTileFlag(142, 1);
                                setTileFlag(142, 2);
                                ensureSprite(142, 14);
                                releaseResources();
                            } else if (animationPhase == 3) {
                                loadLevel("/4");
                                commandCodes[63] = 268435455;
                                ensureSprite(63, 52);
                            } else if (animationPhase == 4) {
                                commandCodes[151] = 268435455;
                                ensureSprite(151, 7);
                                releaseResources();
                                setGameState(27);
                                nextEventTick = animFrame;
                            }
                            break;

                        case 27:
                            if (currentScene == 93) {
                                // In scene 93 a new effect spawns whenever five or fewer are
                                // active and the timer has passed, so up to six can be active at
                                // once. Positions are random within 240 by 320 and shifted left by
                                // 8 bits, and the next spawn comes randomInRange(0, 10) ticks
                                // later.
                                if (countEffects() <= 5 && nextEventTick <= animFrame) {
                                    addEffect(63, 0, randomInRange(0, 240) << 8, randomInRange(0, 320) << 8, 23);
                                    nextEventTick = animFrame + randomInRange(0, 10);
                                }
                                updateEffects();
                            }
                            break;

                        case 80:
                            boolean flag4 = false;
                            // Intro timing uses accumulated frameDelta: phase 0 lasts 3000 ms and
                            // phase 1 lasts 6500 ms. Once past phase 1, the intro image is
                            // released and state 13 begins.
                            fadeTimer += frameDelta;
                            if (introPhase == 0 && fadeTimer > 3000L) {
                                flag4 = true;
                            } else if (introPhase == 1 && fadeTimer > 6500L) {
                                flag4 = true;
                            }
                            if (flag4) {
                                introPhase++;
                                fadeTimer = 0L;
                            }
                            if (introPhase > 1) {
                                if (sprites[158] != null) {
                                    sprites[158].release();
                                    sprites[158] = null;
                                }
                                setGameState(13);
                                bgmLoop = false;
                                introPlaying = false;
                            }
                            break;

                        case 90:
                            startNewGame();
                            break;

                        case 91:
                            handleKeyInput();
                            break;

                        default:
                            break;
                    }
                    if (engine != null) {
                        // Error code 2 is not acted on at once. It only turns into error 1 after
                        // btTimeout runs out, and thanks to short-circuiting the timeout is only
                        // decremented while the earlier conditions hold.
                        if (engine.errorPending && engine.errorCode == 2 && (gameState != 6)
                                && !btConnected && (btTimeout -= frameDelta) <= 0) {
                            engine.errorPending = false;
                            engine.handleError(1, true);
                        }
                        BluetoothLink bt = engine;
                        if (gameState != 11) {
                            if (!btConnected) {
                                if (bt.isConnected()) {
                                    bt.receiveMessages();
                                    // Every 32 ticks during play a keep-alive is checked. The
                                    // first check sends pair (1, 0) and sets peerReady. If
                                    // peerReady is still set at the next check, error 2 is raised
                                    // without being fatal.
                                    if ((animFrame & 0x1f) == 0) {
                                        if (!bt.errorPending && !bt.extendedTimeout
                                                && gameState == 4 && airAllowed && !cameraLocked) {
                                            if (bt.peerReady) {
                                                bt.handleError(2, false);
                                            } else {
                                                bt.sendPair((byte) 1, (byte) 0);
                                                bt.peerReady = true;
                                            }
                                        }
                                    }
                                } else if (bt.inquiring) {
                                    BluetoothLink link = bt;
                                    // Once the inquiry has finished and found devices, services
                                    // are searched one device per pass. After the last device,
                                    // discovery is cancelled and the device names are refreshed.
                                    if (link.inquiring && link.deviceCount > 0 && link.inquiryDone) {
                                        if (link.matchedIndex < link.deviceCount - 1) {
                                            // search services on the next discovered device
                                            int matchIdx = link.matchedIndex + 1;
                                            try {
                                                UUID[] uuids;
                                                (uuids = new UUID[1])[0] = new UUID(link.serviceUuid, false);
                                                link.serviceSearchId = link.localDevice.getDiscoveryAgent()
                                                        .searchServices(null, uuids, link.discoveredDevices[matchIdx], link);
                                                link.inquiryDone = false;
                                                link.matchedIndex = matchIdx;
                                            } catch (BluetoothStateException e1) {
                                            } catch (Exception e1) {
                                                link.handleError(1, true);
                                            }
                                        } else {
                                            link.cancelDiscovery();
                                            link.updateDeviceNames();
                                        }
                                    }
                                }
                            }
                            // Any error other than code 2 sends the game to state 12: through the
                            // state 11 reload when coming from elsewhere, or by simply rebuilding
                            // the scenes when already in state 12.
                            if (bt.errorPending && bt.errorCode != 2) {
                                if (gameState != 12) {
                                    setGameState(11);
                                    caseState = 12;
                                } else {
                                    discardScenes();
                                    setGameState(12);
                                    processPending();
                                }
                            }
                        }
                    }
                    // btReady is a one-shot flag that moves the game to state 16 on the next
                    // update.
                    if (btReady) {
                        btReady = false;
                        setGameState(16);
                    }
                    // While halted, outside scenes 37 to 49, every frame is fully redrawn.
                    if (halted && (currentScene < 37 || currentScene > 49)) {
                        dirtyFlags = -1;
                    }
                } catch (Exception exception) {
                    // Update failures are recorded and the frame still goes on to the draw step.
                    recordException(exception, "update");
                }
                // Drawing requires the state to be unchanged since the snapshot. A handler that
                // switches state therefore gets one paint with no draw before its first frame is
                // drawn.
                if (clipMinX == gameState) {
                    loaded2 = true;
                }
                frameTime = l;
                if (animationPhase >= 0 && loaded2) {
                    Screen.bind(screenGraphics2);
                    loaded2 = false;
                    frameCount++;
                    try {
                        // Cases that break out of the labelled block skip the shared tail. Cases
                        // that plainly break (2, 13, 21, 28, 12, 17 and 23) fall into the tail,
                        // which redraws the frame and handles menu scenes 105 and 106.
                        draw: {
                            switch (gameState) {
                                case 0:
                                    screenGraphics2.setColor(0);
                                    // Drawing assumes a fixed 240 by 320 surface, with 120, 160 as
                                    // its centre.
                                    screenGraphics2.fillRect(0, 0, 240, 320);
                                    if (currentEffect != null) {
                                        currentEffect.drawAt(120, 160);
                                    }
                                    break draw;

                                case 1:
                                    if (animationPhase >= 0) {
                                        screenGraphics2.setColor(0);
                                        screenGraphics2.fillRect(0, 0, 240, 320);
                                        Screen.bind(screenGraphics2);
                                        activeSprite.setVariant(0);
                                        // Two text entries, 168 and 169, are joined to form the
                                        // loading caption, and the progress bar is scaled to 7
                                        // steps.
                                        activeSprite.drawText((new StringBuffer()).append(new String(loadFrameData(168))).append(new String(loadFrameData(169))).toString(), 120, 245, 3);
                                        drawProgressBar(animationPhase, 7);
                                    }
                                    break draw;

                                case 2:
                                case 13:
                                case 21:
                                case 28:
                                    break;

                                case 4:
                                    renderFrame();
                                    break draw;

                                case 6:
                                    // In state 6 the scene underneath is fully rendered only when
                                    // bit 8 is set or the game is halted, and only outside scenes
                                    // 11 to 20 and 37 to 49. Bit 8 is then cleared.
                                    if (((dirtyFlags & 8) != 0 || halted)
                                            && (currentScene < 37 || currentScene > 49)
                                            && (currentScene < 11 || currentScene > 20)) {
                                        dirtyFlags = -1;
                                        renderFrame();
                                        dirtyFlags &= ~8;
                                    }
                                    screenGraphics2.setClip(0, 0, 240, 320);
                                    updateFrame();
                                    break draw;

                                case 10:
                                    drawStatusPanel();
                                    break draw;

                                case 11:
                                    screenGraphics2.setColor(0);
                                    screenGraphics2.setClip(0, 0, 240, 320);
                                    sprites[142].setVariant(1);
                                    drawSpriteFrame(142, 0, 120, 160, 0);
                                    activeSprite.setVariant(0);
                                    activeSprite.drawText((new StringBuffer()).append(new String(loadFrameData(168))).append(new String(loadFrameData(169))).toString(), 120, 245, 3);
                                    drawProgressBar(animationPhase, 5);
                                    break draw;

                                case 12:
                                case 17:
                                case 23:
                                    // On the first drawn phase after dirty is set, action 11 is
                                    // triggered once and the flag is cleared.
                                    if (dirty && animationPhase == 1) {
                                        triggerAction(11);
                                        dirty = false;
                                    }
                                    break;

                                case 20:
                                    drawStatusPanel();
                                    break draw;

                                case 22:
                                    // Progress for the unit-loading state uses fpsLimit, which
                                    // holds the table's last row index while loading.
                                    drawLoadingScreen(fpsLimit);
                                    break draw;

                                case 26:
                                    drawLoadingScreen(frameDelay);
                                    break draw;

                                case 27:
                                    screenGraphics2.setClip(0, 0, 240, 320);
                                    updateFrame();
                                    if (currentScene == 93) {
                                        triggerEffects(16);
                                    }
                                    break draw;

                                case 80:
                                    screenGraphics2.setColor(0);
                                    screenGraphics2.fillRect(0, 0, 240, 320);
                                    if (introPhase == 0) {
                                        drawSpriteFrame(158, 0, 120, 160, 0);
                                        break draw;
                                    }
                                    if (introPhase == 1) {
                                        currentSound.drawWrapped(loadFrameData(23), 120, 160, 3, 216, -1);
                                    }
                                    break draw;

                                default:
                                    break draw;
                            }
                            screenGraphics2.setClip(0, 0, 240, 320);
                            updateFrame();
                            // Menu handling runs for scenes 105 and 106, but not while halted with
                            // sceneLocked clear.
                            boolean semano = !(halted && !sceneLocked) && (currentScene == 105 || currentScene == 106);
                            if (semano) {
                                if (currentScene == 105) {
                                    // cycle the selected entry within the active bar, wrapping at both ends
                                    int tmpChapter = menuValues[69];
                                    // Newly pressed bits 0x1010 (keyBits entries 5 and 23) step
                                    // back and bits 0x2040 (entries 7 and 24) step forward.
                                    // Because firedFrames is used, holding a key moves only once.
                                    if ((firedFrames & 0x1010) != 0) {
                                        tmpChapter--;
                                    } else if ((firedFrames & 0x2040) != 0) {
                                        tmpChapter++;
                                    }
                                    // The selection wraps inside the active bar. With offset 5 and
                                    // width 3 the range is 5 to 7, so 4 wraps to 7 and 8 wraps to
                                    // 5.
                                    if (tmpChapter < barOffsets[activeIndex]) {
                                        tmpChapter = (barOffsets[activeIndex] + barWidth[activeIndex] - 1);
                                    } else if (tmpChapter > (barOffsets[activeIndex] + barWidth[activeIndex] - 1)) {
                                        tmpChapter = barOffsets[activeIndex];
                                    }
                                    // A changed selection sets fastMode, restarts the draw pass at
                                    // 1 and forces a full redraw. An unchanged one costs nothing
                                    // extra.
                                    if (menuValues[69] != tmpChapter) {
                                        fastMode = true;
                                        menuValues[69] = tmpChapter;
                                        drawPass = 1;
                                        dirtyFlags = -1;
                                    }
                                }
                                refreshMenu();
                                if (currentScene == 106) {
                                    if (difficulty2 <= 0) {
                                        // Scene 106 shows text 437 plus the selected entry and
                                        // sets energy to 40 when activeIndex is 1, otherwise 221.
                                        // This only happens while difficulty2 is at most 0.
                                        showDialog(437 + menuValues[69], 1, (activeIndex << 1), false, true, true);
                                        if (activeIndex == 1) {
                                            energy = 40;
                                        } else {
                                            energy = 221;
                                        }
                                    }
                                    dirtyFlags |= 0x80;
                                    paintScreen();
                                    updateScroll();
                                } else {
                                    resetLevelState();
                                }
                            }
                        }
                    } catch (Exception exception1) {
                        // Draw failures are recorded with the last unit ids the Unit class saw,
                        // and then the frame continues.
                        recordException(exception1, (new StringBuffer()).append("paint: inst update ").append(Unit.lastSourceId).append(" inst paint ").append(Unit.lastDeadId).toString());
                    }
                }
                // Millisecond countdown armed when clipMinY reaches zero. It fires pendingCursor
                // once, on the frame it crosses zero, and only if pendingCursor is not -1. At 50
                // ms a frame that is 24 frames after arming.
                if (pendingLevel > 0) {
                    pendingLevel -= frameDelta;
                    if (pendingLevel <= 0 && pendingCursor > -1) {
                        triggerAction(pendingCursor);
                    }
                }
                // The sound thread is checked on every unpaused frame.
                SoundManager.ensureThreadAlive();
            }
            // The back buffer is always copied to the real screen, even while paused. Anchor 20 is
            // TOP plus LEFT and the transform is 0, meaning none.
            DirectUtils.getDirectGraphics(graphics).drawImage(backBuffer3, 0, 0, 20, 0);
        } catch (Exception _ex) {
            // Any failure outside the inner handlers parks the game in state -1. Because inPaint
            // is cleared after the catch, later paints are not locked out.
            gameState = -1;
        }
        inPaint = false;
    }
}
