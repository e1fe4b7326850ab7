/*
 * A full-screen MIDP canvas runs the game's frame loop, and nearly all of its state is static so
 * other classes read and change it directly. updateFrame2 times each frame and pauses or resumes
 * when a pixel read-back test fails or passes. It then runs the update routine for the current
 * clipMode, lets paintFrame draw the same mode and counts down any pending timed action. setState
 * switches clipMode and does each screen's entry work. An exception during update or paint is kept
 * as the first error and can be drawn over the screen. Other helpers run a particle effect stored
 * in heatMap, shake and clamp the camera, and redirect drawing into an offscreen context.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable {
    /**
     * Only the first caught exception is kept here (see recordError), and it is shown only when
     * showDebug is set.
     */
    public static final byte[] cooldownTable;
    /**
     * Bit mask of parts to repaint; -1 sets every bit and forces a full repaint, paintFrame clears
     * bit 8 after repainting under mode 6, and bit 128 is set while a page is drawn.
     */
    public static int redrawFlags;
    public static BluetoothLink soundPlayer;
    public static int currentFrame;
    public static boolean showDebug;
    public static String statusText;
    /**
     * Set by prepareSession; while true, updateFrame2 returns before any update or paint.
     */
    public static boolean paused2;
    public static int lockCount;
    /**
     * Millisecond countdown reduced by frameDelta each frame; on the frame it drops to zero or
     * below, autoScene is requested if it is not -1.
     */
    public static int gameState;
    public static boolean needsRedraw2;
    public static boolean inBattle;
    public static long lastTickTime;
    public static int frameDelta;
    public static long frameStartTime;
    public static int scrollX;
    public static int scrollY;
    public static long lastFrameTime;
    public static boolean loadingFlag;
    public static Image backBuffer;
    public static boolean isV640i;
    public static Exception lastError;
    public static String message;
    public static String errorText;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    public static Graphics backGraphics;
    /**
     * 80 particles of 5 shorts each: x, y, x velocity, y velocity and a size choice used only by
     * type 0.
     */
    public static short[] heatMap;
    public static boolean particlesActive;
    /**
     * Particle type chosen by initParticles: 0 draws squares, 1 draws streaks.
     */
    public static int cursorX;
    /**
     * Shake counter counted down by applyScrollDrag; it also sets the shake amplitude.
     */
    public static int cameraY2;
    public static int animFrame2;
    /**
     * Frames since the current state began; setState sets it to -1, so the first update makes it
     * 0, and painting is skipped while it is negative.
     */
    public static int currentItem;
    public static int previousState;
    public static int delayFrames;
    public static int timers;
    public static int currentValue;
    public static int cooldown;
    public static int actionsDone;
    public static int heading;
    public static int frame;
    public static int cursorEndY;
    public static int nodeCount;
    public static int animPhase;
    public static int phase;
    public static int mode;
    public static int aimDx;
    public static int bossHealth;
    public static int currentAction;
    public static int effectScan;
    public static int lastEvent;
    public static short[] queueActions;
    public static int[] colorTable;
    public static int lives3;
    public static int busID;
    public static byte[] charMap;
    public static int[][] cameraPath;
    public static final int[][] gridTemplate;
    public static final int[] palette;
    public static byte[] activeButtonSkin;
    public static short[] nodeCost;
    public static byte[] saveData;
    public static int levelBonus;
    public static int cursorY;
    public static int dialogLength;
    public static int cheatCode;
    public static int barWidth;
    public static int barHeight;
    public static int rewardRevision;
    public static int buttonDownMask;
    public static int fadeTimer;
    public static int fadeStep;
    public static boolean autoPlay;
    public static int endTimer;
    public static int maxTimers;
    public static int buttonPressedMask;
    public static int columnCount;
    public static int[] columnWidths;
    public static final int[] buttonIds;
    public static int currentChar;
    public static int introTimer;
    public static Sprite2 camera;
    public static int cameraTop;
    public static int score;
    public static int mapHeight2;
    public static boolean cameraDirty;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int[] playCounts;
    public static int activeIndex;
    public static int camDeltaX;
    public static int animPhaseFast;
    public static int comboCount;
    public static int pickupCount;
    public static int mapWidth;
    public static int mapHeight4;
    public static boolean isLoaded2;
    public static int cycleIndex;
    public static int battleTick;
    public static int buttonUpMask;
    public static int hitFlash;
    public static int cursorStartX;
    public static int healthPoints;
    public static int lives2;
    public static boolean animating;
    public static int btStep;
    public static boolean musicMuted;
    public static int[] animTable;
    public static int menuTimer2;
    public static int currentEntry;
    public static boolean bossFight;
    public static boolean needsReload;
    public static byte[] saveData2;
    public static boolean lowIdsEnabled;
    public static boolean fadeDone;
    public static int autoScene;
    public static int defaultScene;
    public static boolean autoFire;
    public static boolean musicStarted;
    public static Graphics screenGraphics = null;
    /**
     * Current screen mode; it selects both the update routine and the paint routine. The
     * constructor starts it at -1.
     */
    public static int clipMode;
    public static Display display;
    private static boolean initialized;
    public static MIDlet midlet;
    private long lastFrameTime2;
    private static long prevFrameTime;
    public static byte[][] bitmapCache;

    /**
     * Can run only once until paused2 is cleared elsewhere, because the first call sets paused2
     * and later calls return at once.
     */
    public static void prepareSession() {
        if (paused2) {
            return;
        }

        paused2 = true;

        // Only a host with a live link tells the peer about the pause, and mode 10 never sends it.
        if (isHost() && soundPlayer.isConnected()) {
            if (clipMode != 10) {
                soundPlayer.sendPair((byte) 4, (byte) 1);
            }
        }

        redrawFlags = -1;

        // Only an idle state-4 session records autoFire and sets musicStarted, which lets
        // setState(6) skip computing autoFire again.
        if (getState() == 4) {
            if (isIdleState()) {
                lockCount = 2;
                autoFire = isRecentlyUsed(getFrameOffset());
                musicStarted = true;
            }
        }

        if (isBusyWithPrompt()) {
            autoScene = defaultScene;
        } else {
            autoScene = -1;
        }

        cancelAllTimers();

        // Errors from releasing the two sound channels are ignored so that the key reset and the
        // menu entry choice still run.
        try {
            SoundManager.queueRelease(0);
            SoundManager.queueRelease(1);
        } catch (Exception e) {
        }

        resetKeyCounters(3);

        // For example, menuTimer2 15 gives currentEntry 1; 0 or 24 gives 0; any other value leaves
        // currentEntry unchanged.
        if (menuTimer2 >= 10 && menuTimer2 <= 21) {
            currentEntry = 1;
        }

        if (menuTimer2 == 0 || menuTimer2 == 24) {
            currentEntry = 0;
        }
    }

    /**
     * Only drops this class's reference to bitmapCache before asking for a collection.
     */
    private void releaseImages() {
        bitmapCache = (byte[][]) null;
        System.gc();
    }

    // Draws a test colour and reads it back; returns true when the pixels do not match.
    private static boolean checkPixelFormat() {
        try {
            int before[] = new int[10];
            int after[] = new int[10];

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screenGraphics);

            // Saves the 10-pixel strip first so it can be put back after the test colour is drawn
            // over it.
            directGraphics.getPixels(before, 0, 10, 83, 8, 10, 1, 8888);

            screenGraphics.setColor(15761424);
            screenGraphics.fillRect(83, 8, 10, 1);

            directGraphics.getPixels(after, 0, 10, 83, 8, 10, 1, 888);

            for (int i = 0; i < after.length; i++) {
                // Only the upper four bits of each 8-bit channel are compared, so small rounding
                // on a lower-depth display still counts as a match.
                if ((after[i] & 0xF0) != 0x10 || (after[i] >> 8 & 0xF0) != 0x80 || (after[i] >> 16 & 0xF0) != 0xF0) {
                    return true;
                }
            }

            // The saved strip is written back only when every pixel matched; a mismatch returns
            // before this step.
            directGraphics.drawPixels(before, false, 0,
                                      10, 83, 8, 10, 1, 0, 8888);

            return false;
        } catch (Exception exception) {
            redrawFlags = -1;
            return false;
        }
    }

    /**
     * Both arguments are cast directly, so passing anything other than a MIDlet and a Display
     * throws ClassCastException.
     */
    public GameCore(Object oMIDlet, Object oDisplay) {
        super();
        clipMode = -1;
        initialized = true;
        midlet = (MIDlet) oMIDlet;
        display = (Display) oDisplay;
        enterFullScreen();
        initKeyMaps();
        prevFrameTime = System.currentTimeMillis();
        lastFrameTime2 = prevFrameTime;
        setFullScreenMode(true);
        // Matches the model marker case-insensitively anywhere in the platform string;
        // drawBackground2 reads this flag to choose image tiling over a DirectGraphics fill.
        isV640i = System.getProperty("microedition.platform").toUpperCase().indexOf("V640I") != -1;
    }

    private void updateFrame2() throws Exception {
        long frameStart = lastTickTime = System.currentTimeMillis();
        frameDelta = (int) (frameStart - frameStartTime);

        // A clock that steps backward would give a negative delta, and that would add time to
        // gameState, so the delta is floored at 0.
        if (frameDelta < 0) {
            frameDelta = 0;
        }

        boolean needsPause = checkPixelFormat();

        // Pauses only on a change: hideNotify when the test first fails, showNotify when it first
        // passes again.
        if (needsPause && !paused2) {
            hideNotify();
        } else if (!needsPause && paused2) {
            showNotify();
        }

        if (paused2) {
            return;
        }

        updateKeyState();
        needsRedraw2 = false;
        // Remembers the mode before updating so a state change made during this frame can be
        // detected below.
        previousState = clipMode;

        try {
            // While the remote side is active and nothing is animating, the host freezes
            // animFrame2.
            inBattle = isHost() && clipMode != 6 && soundPlayer.isRemoteActive() && !animating;

            if (clipMode != 6 && !inBattle) {
                animFrame2++;
            }

            currentItem++;

            // Each remaining delay frame forces a full redraw; when the last one ends, a 1200 ms
            // gameState countdown starts.
            if (delayFrames > 0) {
                delayFrames--;
                redrawFlags = -1;

                if (delayFrames == 0) {
                    gameState = 1200;
                }
            }

            // The pending URL is opened once, cleared so it is not opened again, and then stop is
            // called.
            if (MessageQueue.pendingUrl != null) {
                openUrl(MessageQueue.pendingUrl);
                MessageQueue.pendingUrl = null;
                stop();
            }

            // Modes not listed here, such as 6 or 12, run no update logic but are still painted
            // below.
            switch (clipMode) {
                case 0:
                    runStage();
                    break;
                case 1:
                    advanceLoad();
                    break;
                case 4:
                    updateGame();
                    break;
                case 10:
                    updateDialog();
                    break;
                case 11:
                    updateCooldown();
                    break;
                case 15:
                    resetMenuCursor();
                    break;
                case 16:
                    setMenuIndex(introTimer);
                    break;
                case 18:
                    selectRandomMenuItem();
                    break;
                case 19:
                    selectLastMenuItem();
                    break;
                case 20:
                    updateCountdown();
                    break;
                case 21:
                    updateConnection();
                    break;
                case 22:
                    updateCamera();
                    break;
                case 26:
                    updateCamTarget();
                    break;
                case 27:
                    updateSpecialTimer();
                    break;
                case 80:
                    updateSplash();
                    break;
                case 90:
                    showMainMenu();
                    break;
                case 91:
                    handleFireKey();
                    break;
            }

            updateBluetooth();

            // During a boss fight, a full redraw is forced every frame unless menuTimer2 is
            // between 38 and 52.
            if (bossFight && (menuTimer2 < 38 || menuTimer2 > 52)) {
                redrawFlags = -1;
            }

            if (menuTimer2 == 97) {
                resetGameState();
            }
        } catch (Exception e) {
            // Catching here lets the frame still paint and count down timers after an update
            // failure.
            recordError(e, "update");
        }

        // If the update changed state, needsRedraw2 stays false and paintFrame returns at once, so
        // the new screen is first drawn on the next frame.
        if (previousState == clipMode) {
            needsRedraw2 = true;
        }

        frameStartTime = frameStart;

        if (currentItem >= 0) {
            paintFrame();
        }

        // For example, gameState 1200 with 142 ms frames is 64 after eight frames and -78 after
        // nine, so the action fires once on the ninth frame and the > 0 guard stops any repeat.
        if (gameState > 0) {
            gameState -= frameDelta;

            if (gameState <= 0 && autoScene > -1) {
                requestAction(autoScene);
            }
        }

        SoundManager.resumeThread();

        // Caps the rate at one frame per 142 ms only when columnCount is 12: a 40 ms frame sleeps
        // 102 ms, and a 200 ms frame still sleeps 1 ms.
        if (columnCount == 12) {
            try {
                Thread.sleep(Math.max(1L, 142L - (System.currentTimeMillis() - frameStart)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Modes that break out of the labelled block draw only their own screen; modes 2, 13, 21, 28,
     * 12, 17 and 23 fall through to the shared menu and page drawing after the switch.
     */
    private static void paintFrame() {
        if (!needsRedraw2) {
            return;
        }

        Sprite.bind(screenGraphics);
        needsRedraw2 = false;
        lastFrameTime++;

        try {
            done: {
                switch (clipMode) {
                    case 0:
                        drawLoading();
                        break done;

                    case 1:
                        drawTitle();
                        break done;

                    case 2:
                    case 13:
                    case 21:
                    case 28:
                        break;

                    case 4:
                        paintScreen();
                        break done;

                    case 6:
                        // Under mode 6, the game screen is repainted with every flag set, and only
                        // when bit 8 or a boss fight asks for it outside two menuTimer2 ranges;
                        // bit 8 is then cleared so the next frame skips it.
                        if (((redrawFlags & 8) != 0 || bossFight) && (menuTimer2 < 38 || menuTimer2 > 52) && (menuTimer2 < 11 || menuTimer2 > 22)) {
                            redrawFlags = -1;
                            paintScreen();
                            redrawFlags &= ~8;
                        }

                        screenGraphics.setClip(0, 0, 176, 220);
                        beginScene();
                        break done;

                    case 10:
                        drawMenuFrame();
                        break done;

                    case 11:
                        showWarningScreen();
                        break done;

                    case 12:
                    case 17:
                    case 23:
                        // Runs only on the second frame of the state (currentItem 1), and clearing
                        // loadingFlag stops it from requesting action 11 again.
                        if (loadingFlag && currentItem == 1) {
                            requestAction(11);
                            loadingFlag = false;
                        }

                        break;

                    case 20:
                        drawMenuFrame();
                        break done;

                    case 22:
                        showMessage(healthPoints);
                        break done;

                    case 26:
                        showMessage(lives2);
                        break done;

                    case 27:
                        screenGraphics.setClip(0, 0, 176, 220);
                        beginScene();
                        updateKeyTimer();
                        break done;

                    case 80:
                        paintSplash();
                        break done;

                    default:
                        break done;
                }

                screenGraphics.setClip(0, 0, 176, 220);
                beginScene();

                if (isActiveState()) {
                    if (menuTimer2 == 108) {
                        moveMenuCursor();
                    }

                    drawMenuList();

                    if (menuTimer2 == 109) {
                        // The page is opened only while currentAction is at most 0; lastEvent
                        // becomes 40 for character 1 and 136 otherwise.
                        if (currentAction <= 0) {
                            openPage(436 + animTable[69], 1, currentChar * 2, false, true, true);

                            if (currentChar == 1) {
                                lastEvent = 40;
                            } else {
                                lastEvent = 136;
                            }
                        }

                        redrawFlags |= 128;
                        drawPage();
                        updatePage();
                    } else {
                        closePage();
                    }
                }
            }
        } catch (Exception e) {
            // The Sprite2 step counters are added to the message to show where drawing failed.
            recordError(e, "paint: inst update " + Sprite2.updateStep + " inst paint " + Sprite2.paintStep);
        }

        // Runs even after a paint exception, so a recorded error is still shown.
        drawErrorOverlay();
    }

    private static void drawBackground2() {
        if (isV640i) {
            if (backBuffer != null) {
                int startX = 0;
                int startY = 0;

                // Tile counts are rounded up: a 176-pixel clip with a 50-pixel image gives 3 plus
                // 1 partial, so 4 columns.
                for (int y = 0; y < clipHeight / backBuffer.getHeight() + (clipHeight % backBuffer.getHeight() != 0 ? 1 : 0); y++) {
                    for (int x = 0; x < clipWidth / backBuffer.getWidth() + (clipWidth % backBuffer.getWidth() != 0 ? 1 : 0); x++) {
                        screenGraphics.drawImage(backBuffer, clipX + x * backBuffer.getWidth(), clipY + y * backBuffer.getHeight(), 0);
                    }
                }
            }
        } else {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
            // Other devices get a flat fill in a fixed ARGB colour set through DirectGraphics
            // instead of tiles.
            directGraphics.setARGBColor(1611464780);
            screenGraphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * The first error wins, so later failures never overwrite the one shown.
     */
    private static void recordError(Exception ex, String msg) {
        if (lastError == null) {
            lastError = ex;
            message = msg;
        }
    }

    private static void drawErrorOverlay() {
        if (screenGraphics == null) {
            return;
        }

        // errorText is drawn whether or not debugging is on; drawWrappedText does nothing when it
        // is null.
        drawWrappedText(errorText, 110);

        if (message == null && lastError == null || !showDebug) {
            return;
        }

        String errorMsg = lastError.toString();
        Font font = Font.getFont(0, 1, 8);
        screenGraphics.setFont(font);
        screenGraphics.setColor(-65536);
        // Each string is drawn four times in black, one pixel off in each direction, and then once
        // in the saved colour on top, which outlines the text.
        int oldColor = screenGraphics.getColor();
        screenGraphics.setColor(0);
        screenGraphics.drawString("v" + statusText, 6, 15, 20);
        screenGraphics.drawString("v" + statusText, 4, 15, 20);
        screenGraphics.drawString("v" + statusText, 5, 16, 20);
        screenGraphics.drawString("v" + statusText, 5, 14, 20);
        screenGraphics.setColor(oldColor);
        screenGraphics.drawString("v" + statusText, 5, 15, 20);
        oldColor = screenGraphics.getColor();
        screenGraphics.setColor(0);
        screenGraphics.drawString(message, 6, 30, 20);
        screenGraphics.drawString(message, 4, 30, 20);
        screenGraphics.drawString(message, 5, 31, 20);
        screenGraphics.drawString(message, 5, 29, 20);
        screenGraphics.setColor(oldColor);
        screenGraphics.drawString(message, 5, 30, 20);

        // Exception text of 30 characters or more is split at 30: a 45-character message shows 30
        // characters at y 45 and the remaining 15 at y 60.
        if (errorMsg.length() < 30) {
            oldColor = screenGraphics.getColor();
            screenGraphics.setColor(0);
            screenGraphics.drawString("[" + errorMsg + "]", 6, 45, 20);
            screenGraphics.drawString("[" + errorMsg + "]", 4, 45, 20);
            screenGraphics.drawString("[" + errorMsg + "]", 5, 46, 20);
            screenGraphics.drawString("[" + errorMsg + "]", 5, 44, 20);
            screenGraphics.setColor(oldColor);
            screenGraphics.drawString("[" + errorMsg + "]", 5, 45, 20);
        } else {
            oldColor = screenGraphics.getColor();
            screenGraphics.setColor(0);
            screenGraphics.drawString("[" + errorMsg.substring(0, 30), 6, 45, 20);
            screenGraphics.drawString("[" + errorMsg.substring(0, 30), 4, 45, 20);
            screenGraphics.drawString("[" + errorMsg.substring(0, 30), 5, 46, 20);
            screenGraphics.drawString("[" + errorMsg.substring(0, 30), 5, 44, 20);
            screenGraphics.setColor(oldColor);
            screenGraphics.drawString("[" + errorMsg.substring(0, 30), 5, 45, 20);
            oldColor = screenGraphics.getColor();
            screenGraphics.setColor(0);
            screenGraphics.drawString(errorMsg.substring(30, errorMsg.length()) + "]", 6, 60, 20);
            screenGraphics.drawString(errorMsg.substring(30, errorMsg.length()) + "]", 4, 60, 20);
            screenGraphics.drawString(errorMsg.substring(30, errorMsg.length()) + "]", 5, 61, 20);
            screenGraphics.drawString(errorMsg.substring(30, errorMsg.length()) + "]", 5, 59, 20);
            screenGraphics.setColor(oldColor);
            screenGraphics.drawString(errorMsg.substring(30, errorMsg.length()) + "]", 5, 60, 20);
        }
    }

    /**
     * Breaks the text into chunks of 45 characters, at most 4 lines: 100 characters give 45, 45
     * and 10, and anything past 180 characters is dropped.
     */
    private static void drawWrappedText(String text, int y) {
        int lineHeight = 0;
        int i = 0;

        if (text != null) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.setClip(0, 0, 176, 220);

            String lines[] = new String[4];
            int remaining = text.length();
            int offset = 0;
            int numLines = 0;

            while (remaining > 0) {
                if (remaining >= 45) {
                    lines[numLines] = text.substring(offset, offset + 45);
                } else {
                    lines[numLines] = text.substring(offset);
                }

                numLines++;
                offset += 45;
                remaining -= 45;

                if (numLines >= 4) {
                    break;
                }
            }

            for (i = 0; i < numLines; i++) {
                int oldColor = screenGraphics.getColor();
                screenGraphics.setColor(0);
                screenGraphics.drawString(lines[i], 1, y, 20);
                screenGraphics.drawString(lines[i], -1, y, 20);
                screenGraphics.drawString(lines[i], 0, y + 1, 20);
                screenGraphics.drawString(lines[i], 0, y - 1, 20);
                screenGraphics.setColor(oldColor);
                screenGraphics.drawString(lines[i], 0, y, 20);
                // Lines overlap by one pixel because the step is the font height minus 1.
                y += screenGraphics.getFont().getHeight() - 1;
            }
        }
    }

    /**
     * Does nothing when backgroundImage is null; otherwise it keeps the current context in
     * backGraphics and sends all drawing, including Sprite's, to offscreenGraphics.
     */
    private static void beginOffscreen() {
        if (backgroundImage == null) {
            return;
        } else {
            backGraphics = screenGraphics;
            screenGraphics = offscreenGraphics;
            Sprite.bind(screenGraphics);
            return;
        }
    }

    /**
     * Restores whatever backGraphics holds and rebinds Sprite to it, so it pairs with a
     * beginOffscreen that switched contexts.
     */
    private static void endOffscreen() {
        screenGraphics = backGraphics;
        Sprite.bind(screenGraphics);
    }

    private static void drawBackgroundAt(int x, int y) {
        screenGraphics.drawImage(backgroundImage, x, y, 0x14);
    }

    /**
     * Each particle starts at random x 0..176 and y 25..220 using randomRange2's bounds. Type 0
     * drifts sideways by -3..3 and falls 3 per frame. Type 1 falls 6..25 per frame, with x
     * velocity set to minus a quarter of that: a y velocity of 20 gives -5. Any other type leaves
     * velocities at 0.
     */
    private static void initParticles(int type) {
        particlesActive = true;
        cursorX = type;
        heatMap = new short[400];
        int base = 0;

        for (int i = 0; i < 80; i++) {
            heatMap[base + 0] = (short) randomRange2(0, 176);
            heatMap[base + 1] = (short) randomRange2(25, 220);

            if (type == 0) {
                heatMap[base + 2] = (short) randomRange2(-3, 3);
                heatMap[base + 3] = 3;
                heatMap[base + 4] = (short) randomRange2(0, 3);
            } else if (type == 1) {
                heatMap[base + 3] = (short) randomRange2(6, 25);
                heatMap[base + 2] = (short) -(heatMap[base + 3] >> 2);
            }

            base += 5;
        }
    }

    private static void updateParticles() {
        short particles[] = heatMap;
        int base = 0;

        for (int i = 0; i < 80; i++) {
            particles[base + 0] += particles[base + 2];
            particles[base + 1] += particles[base + 3];
            int oldX = particles[base + 0];
            int oldY = particles[base + 1];

            // These loops wrap by whole widths, so even a jump of several screens ends in 0..175
            // across and 0..194 down; for example, y 190 plus 20 becomes 15.
            for (; oldX < 0; oldX += 176)
                ;

            for (; oldX >= 176; oldX -= 176)
                ;

            for (; oldY < 0; oldY += 195)
                ;

            for (; oldY >= 195; oldY -= 195)
                ;

            particles[base + 0] = (short) oldX;
            particles[base + 1] = (short) oldY;
            base += 5;
        }
    }

    private static void drawParticles() {
        short particles[] = heatMap;
        int base = 0;

        if (cursorX == 0) {
            screenGraphics.setColor(0xffffff);
        } else if (cursorX == 1) {
            screenGraphics.setColor(0x9e9e9e);
        }

        for (int i = 0; i < 80; i++) {
            if (cursorX == 0) {
                int size = 2;

                // Type 0 particles whose fifth slot is 0 draw as 3-pixel squares and the rest as
                // 2-pixel squares.
                if (particles[base + 4] == 0) {
                    size = 3;
                }

                screenGraphics.fillRect(particles[base + 0], particles[base + 1], size, size);
            } else if (cursorX == 1) {
                // Type 1 draws a line from the particle along one frame of its velocity, which
                // gives a streak.
                screenGraphics.drawLine(particles[base + 0], particles[base + 1], particles[base + 0] + particles[base + 2], particles[base + 1] + particles[base + 3]);
            }

            base += 5;
        }
    }

    /**
     * Returns the shake counter cameraY2 as it stands.
     */
    public static int getMovesLeft() {
        return cameraY2;
    }

    // Shakes the camera while cameraY2 counts down, then keeps it inside the map.
    private static void applyScrollDrag() {
        boolean scrolling = autoPlay;

        if (cameraY2 > 0) {
            // Offsets use 1/256-pixel units (the clamp below shifts pixels by 8), so each count
            // adds half a pixel. For example, cameraY2 4 moves x by +512, then the count drops to
            // 3 and y moves by -384, so the shake alternates direction and shrinks.
            int dx = cameraY2 << 7;

            if (cameraY2 % 2 == 0) {
                camera.offsetX += dx;
            } else {
                camera.offsetX += -dx;
            }

            cameraY2--;
            int dy = cameraY2 << 7;

            if (cameraY2 % 2 == 0) {
                camera.offsetY += dy;
            } else {
                camera.offsetY += -dy;
            }

            scrolling = true;
        }

        // The camera is clamped only while autoPlay is on or a shake is running.
        if (!scrolling) {
            return;
        }

        // The shift binds after the subtraction: a map 400 wide with a 176-pixel clip gives maxX
        // -(224 << 8) = -57344.
        int maxX = -(mapWidth - clipWidth << 8);
        int maxY = -(mapHeight4 - clipHeight << 8);

        if (camera.offsetX > 0) {
            camera.offsetX = 0;
        }

        if (camera.offsetX < maxX) {
            camera.offsetX = maxX;
        }

        if (camera.offsetY > 0) {
            camera.offsetY = 0;
        }

        if (camera.offsetY < maxY) {
            camera.offsetY = maxY;
        }
    }

    public static void setState(int newState) {
        clipMode = newState;
        // Resetting currentItem to -1 also blocks painting for the rest of the current frame when
        // this is called from an update routine.
        currentItem = -1;

        switch (newState) {
            case -1:
                cancelAllTimers();

                if (needsReload) {
                    saveGame();
                }

                // The host sends the peer message and waits half a second before resetting the
                // link, so the message has time to leave before the reset.
                if (isHost() && soundPlayer.isConnected()) {
                    soundPlayer.sendPair((byte) 9, (byte) 1);

                    try {
                        Thread.sleep(500L);
                    } catch (Exception exception1) {
                    }

                    soundPlayer.reset();
                }

                break;

            case 4:
                cameraDirty = true;
                redrawFlags = -1;
                break;

            case 6:
                if (menuTimer2 == 0) {
                    try {
                        // autoFire is computed here only if prepareSession has not done so;
                        // musicStarted is then cleared so the next entry computes it again.
                        if (!musicStarted) {
                            autoFire = isRecentlyUsed(getFrameOffset());
                        }

                        musicStarted = false;
                    } catch (Exception e) {
                        autoFire = false;
                    }

                    cancelAllTimers();
                }

                if (isHost()) {
                    soundPlayer.sendPair((byte) 4, (byte) 1);
                }

                // 195 is also the height that updateParticles wraps particles within.
                viewHeight = 195;
                redrawFlags = -1;
                break;

            case 10:
                cancelTimer(1);
                break;

            case 12:
                playCounts = new int[2];
                pushFrame(97);
                loadingFlag = true;

                // A pending loaded state restores currentEntry from cycleIndex once, and clearing
                // isLoaded2 stops it happening again.
                if (isLoaded2) {
                    currentEntry = cycleIndex;
                    isLoaded2 = false;
                }
                break;

            case 13:
                pushFrame(10);
                break;

            case 21:
                switchState(127, 0);
                musicMuted = false;
                btStep = 2;
                soundPlayer.setHandshakeCode(-1);
                break;

            case 22:
                cancelTimer(1);
                break;

            case 23:
                pushFrame(128);
                requestAction(11);
                break;

            case 24:
                // Runs all of state 12's entry work first, then forces entry 1 and pushes three
                // more frames, so any currentEntry restored from a load is overridden.
                setState(12);
                currentEntry = 1;
                pushFrame(101);
                pushFrame(106);
                pushFrame(108);
                animTable[69] = buttonIds[currentChar] + columnWidths[currentChar] - 1;
                scrollX = 0;
                scrollY = 0;
                break;

            case 25:
                setState(12);
                pushFrame(101);
                pushFrame(106);
                break;

            case 27:
                pushFrame(96);

                // The extra frame 9 is pushed only the first time; saveData2[6] records that it
                // was shown.
                if (saveData2[6] == 0) {
                    pushFrame(9);
                    saveData2[6] = 1;
                }

                break;

            case 14:
                lowIdsEnabled = true;
                animTable[1] = 1;
                fadeDone = true;
                animTable[47] = 1;
                // Sets its flags and then enters state 1, so clipMode ends up 1, not 14.
                setState(1);
                break;

            case 17:
                pushFrame(91);
                break;

            case 28:
                pushFrame(92);
                break;
        }
    }

    private static int getState() {
        return clipMode;
    }
}
