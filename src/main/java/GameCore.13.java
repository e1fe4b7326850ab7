/*
 * Holds a canvas game's shared state in public static fields and runs the work around a round:
 * resetting sprite pools and session data, decoding packed int and short arrays from resources,
 * scoring a finished round, saving progress behind a tinted copy of the screen, and driving a
 * Bluetooth two-device link. finishRound writes results into animTable and saveData. When
 * animTable[7] was not -1 at its start, it calls saveProgress at its end. saveProgress frees
 * sprites, moves unlock tracking forward, saves and queues a result frame, and handleCommand then
 * picks the next state. The link helpers share phase, btRole, roundTime and frameDelta, and phase
 * 2 marks the host.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable {
    public static final byte[] byteTable;
    public static Sprite[] sprites;
    public static BluetoothLink soundPlayer;
    public static int currentFrame;
    public static String statusText;
    public static int bonusTimer;
    public static boolean paused2;
    public static int frameCount;
    public static int frameDelta;
    public static int loopIndex;
    public static int loopLimit;
    public static Image backBuffer;
    public static boolean freeBackBuffer;
    public static Image backgroundImage;
    public static Graphics graphics;
    public static int keyState;
    public static int menuIndex;
    public static int delayCounter;
    public static int queuedState;
    public static int soundId;
    public static int waitCount;
    public static Sprite2 cursor;
    public static Sprite2[] actors;
    /**
     * Selects the path through the code: 0 is the scoring path in finishRound, and 2 makes isHost
     * true and lets sendEvent transmit.
     */
    public static int phase;
    public static boolean btConnected;
    public static boolean peerReady;
    public static Sprite2 focusSprite;
    public static boolean optionFlag;
    public static byte[] dataBytes;
    public static int[] gameValues;
    public static int playerAttempts;
    public static int playerHits;
    public static int rivalAttempts;
    public static int rivalHits;
    public static boolean awardFlag15;
    public static boolean awardFlag16;
    public static boolean awardFlag14;
    public static boolean awardFlag11;
    public static int collectedCount;
    public static int collectTarget;
    public static byte[] recordBytes;
    public static int bonusItems;
    public static int chainRecord;
    public static int[][] gridData;
    public static final byte[] layoutBytes;
    public static byte[] bufferBytes;
    public static int playerCount;
    public static Sprite2[] entities;
    public static int unitCount;
    public static Sprite2 targetUnit;
    public static Sprite2 hoverUnit;
    public static Sprite2 ghostUnit;
    public static Sprite2 hoverUnit2;
    public static Sprite2 cursorSprite2;
    public static int columnCount;
    public static int lastSavedLevel;
    public static int gameModeIndex;
    public static boolean dirtyFlag;
    public static boolean[] rewardClaimed;
    public static boolean[] characterDead;
    public static boolean[] blockedFlags;
    /**
     * finishRound and saveProgress treat buttonIds[c] + columnWidths[c] - 1 as the frontier stage
     * of character c; saveProgress raises it by one on a win there and clamps it to
     * defaultLevels2[c].
     */
    public static int[] columnWidths;
    public static final int[] defaultLevels2;
    public static final int[] buttonIds;
    public static int currentStage;
    public static int currentChar;
    public static int introTimer;
    public static int lastFailedStage;
    public static int pendingFlag;
    public static Sprite2 baseUnit;
    public static Sprite2 camera;
    public static int screenLeft;
    public static int screenTop;
    public static int screenRight;
    public static int screenBottom;
    public static boolean multiplayer;
    public static int blinkTimer;
    public static int levelFlags;
    public static int moveCount;
    public static int pauseTimer;
    public static int[] currentTotals;
    public static int[] initialTotals;
    public static int[] equipped;
    /**
     * Compared with soundPlayer.isServer() in isConnectionOk; a server with role 0 or a client
     * with role 1 makes that check false.
     */
    public static int btRole;
    public static long playTimeMillis;
    public static int[] winCounts;
    public static int[] bestScores;
    public static int totalScore;
    public static int[] sideTotals;
    public static int boardState;
    public static int clearCount;
    public static int clockTicks;
    /**
     * Read cursor into the byte array that decodeArray is walking; loadDataFlagged sets it to 0
     * before each decode, and every value read moves it forward by four.
     */
    public static int fadeStep;
    public static byte[] cachedBitmap;
    public static int[] flagBits;
    public static int ammo2;
    public static boolean isFullGame;
    public static boolean roundEnded;
    public static int bombCount;
    public static boolean hasHelp;
    public static int nextState;
    public static boolean retryPending;
    public static boolean extraRetry;
    /**
     * Set by finishRound; blurBackground uses it to index equipped, and saveProgress matches it
     * against the link's server flag when choosing ammo2.
     */
    public static int currentRound;
    public static boolean resultReady;
    public static boolean saveSucceeded;
    public static boolean autoPlay2;
    public static boolean fullScreen;
    public static boolean peerLost;
    public static boolean cheatEnabled;
    public static int btStep;
    public static String lastMessage;
    public static boolean searching;
    public static long searchStart;
    /**
     * Countdown in the same units as frameDelta, lowered each frame by updateCountdown or
     * updateBluetooth until it reaches zero or less.
     */
    public static int roundTime;
    public static int btCommand;
    public static short[] codeBytes;
    public static int[] codeTable;
    /**
     * Result slots filled by finishRound: 28 to 41 hold score parts, 34 the total, 75 the score
     * thresholds crossed, 96 the new-best flag, 98 the new-time flag and 99 a reward notice; slot
     * 7 also decides whether saveProgress runs at once.
     */
    public static int[] animTable;
    public static long[] timestamps;
    public static int cheatCode;
    public static Sprite2[] allSprites;
    public static Sprite2[] effects;
    public static Sprite2[] pool3;
    public static Sprite2[] allSprites3;
    public static Sprite2[] effectList2;
    public static byte modeByte;
    /**
     * Save record read at fixed offsets: one byte per character at 9, 12 and so on up to 33, each
     * plus currentChar; best stage times as shorts at 199 + 2 * stage; stage scores as ints at 247
     * + 4 * stage.
     */
    public static byte[] saveData;
    /**
     * Surface that blurBackground reads pixels from and drawBackground draws onto; blurBackground
     * writes its tinted rows into graphics.
     */
    public static Graphics screenGraphics = null;
    public static int clipMode;
    public static Display display;
    public static MIDlet midlet;
    private static Hashtable cacheTable;

    /**
     * Drops sprite references and allocates fresh pools of 250, 30 and 40 slots; allSprites keeps
     * its array, but every slot is set to null. The new camera and base sprite are also stored in
     * Sprite2's static fields, so Sprite2 code sees the same objects. baseUnit must be non-null on
     * entry, because release() is called on it before it is replaced.
     */
    private static void resetObjects() {
        Sprite2.selected = null;
        pool3 = new Sprite2[250];
        int i = 0;
        if (allSprites != null) {
            for (i = 0; i < allSprites.length; i++) {
                allSprites[i] = null;
            }
        }

        Sprite2.pool = new Sprite2[30];
        effects = new Sprite2[40];

        actors = null;
        cursor = null;
        hoverUnit = null;
        camera = new Sprite2();
        Sprite2.camera = camera;
        baseUnit.release();
        baseUnit = new Sprite2(1, new int[]{0}, 52, 0, 0, -1);
        Sprite2.base = baseUnit;

        effectList2 = null;
        ghostUnit = null;
        hoverUnit2 = null;
        cursorSprite2 = null;
    }

    /**
     * Tears a session down in a fixed order: players, sprite pools, cached bitmap, mode arrays,
     * cache, level tracking, then clearAll. The back buffer is dropped only when freeBackBuffer is
     * set, so otherwise it lives on into the next session.
     */
    private static void resetSession() {
        releasePlayers();

        resetObjects();
        cachedBitmap = null;
        resetModeArrays();
        clearCache();
        resetLevelTracking();
        clearAll();
        codeBytes = null;
        codeTable = null;
        if (freeBackBuffer)
            backBuffer = null;
    }

    /**
     * Reads resource iResourceID and decodes it as int arrays nested iDepth deep.
     */
    private static Object loadData(int iResourceID, int iDepth) {
        return loadDataFlagged(iResourceID, iDepth, false);
    }

    /**
     * fadeStep must start at 0 here, because decodeArray keeps advancing it across recursive
     * calls. Depth 1 yields a flat array, 2 an array of arrays and 3 three levels.
     */
    private static Object loadDataFlagged(int iResourceID, int iDepth, boolean shorts) {
        byte[] bytes = readBytes(iResourceID);

        fadeStep = 0;

        return decodeArray(bytes, iDepth, shorts);
    }

    // Reads little-endian ints; a length with bit 0x100000 set starts a nested array.
    private static Object decodeArray(byte[] data, int depth, boolean shorts) {
        Object result = null;

        // Header of the array: bytes 0x03, 0x00, 0x10, 0x00 assemble to 0x100003, and clearing bit
        // 0x100000 leaves a count of 3 with the nested marker set.
        int i4 = ((data[fadeStep++] & 0xff) + ((data[fadeStep++] & 0xff) << 8) + ((data[fadeStep++] & 0xff) << 16) + ((data[fadeStep++] & 0xff) << 24));
        int i2 = i4 & -1048577;

        // Nesting happens only when the marker is set and depth is above 1; at depth 1 a marked
        // header still becomes a flat array of i2 values.
        if (i4 != i2 && depth > 1) {
            if (shorts) {
                if (depth == 2) {
                    result = new short[i2][];
                } else {
                    result = new short[i2][][];
                }
            } else {
                if (depth == 2) {
                    result = new int[i2][];
                } else {
                    result = new int[i2][][];
                }
            }

            // Each child is decoded from the current cursor, so children lie one after another in
            // the data, each with its own header.
            for (int i3 = 0; i3 < i2; i3++) {
                if (shorts) {
                    if (depth == 2) {
                        ((short[][])result)[i3] = (short[])decodeArray(data, depth - 1, shorts);
                    } else {
                        ((short[][][])result)[i3] = (short[][])decodeArray(data, depth - 1, shorts);
                    }
                } else {
                    if (depth == 2) {
                        ((int[][])result)[i3] = (int[])decodeArray(data, depth - 1, shorts);
                    } else {
                        ((int[][][])result)[i3] = (int[][])decodeArray(data, depth - 1, shorts);
                    }
                }
            }
        } else {
            // Short mode still consumes four bytes per value, and the cast keeps only the low 16
            // bits.
            if (shorts) {
                result = new short[i2];
                for (int i = 0; i < i2; i++) {
                    ((short[])result)[i] = (short)((data[fadeStep++] & 0xff) + ((data[fadeStep++] & 0xff) << 8) + ((data[fadeStep++] & 0xff) << 16) + ((data[fadeStep++] & 0xff) << 24));
                }
            } else {
                result = new int[i2];
                for (int i = 0; i < i2; i++) {
                    ((int[])result)[i] = ((data[fadeStep++] & 0xff) + ((data[fadeStep++] & 0xff) << 8) + ((data[fadeStep++] & 0xff) << 16) + ((data[fadeStep++] & 0xff) << 24));
                }
            }
        }

        return result;
    }

    /**
     * Settles a round once; it returns at once if results are ready or the round has already
     * ended. won picks the scoring branch. round indexes winCounts in multiplayer, and a negative
     * round skips that count.
     */
    private static void finishRound(boolean won, int round) {

        if (resultReady || roundEnded) {
            return;
        }

        int previousTotal = totalScore;
        // Read before anything changes; it decides whether saveProgress runs at the end.
        boolean showNow = animTable[7] != -1;
        isFullGame = won;
        roundEnded = true;
        cachedBitmap = null;
        currentRound = round;
        stopRound();

        // Integer hit percentage, or 0 with no attempts: 7 hits in 9 attempts gives 77.
        int percent = playerAttempts > 0 ? playerHits * 100 / playerAttempts : 0;

        if (isMultiplayer() && round >= 0) {
            winCounts[round]++;
        }

        if (phase == 0) {

            int ownSide = activeSideIndex();

            if (isFullGame) {
                if (!multiplayer) {
                    // Whole seconds, cut to a short. A stored 0 means no time yet, so any time is
                    // written; otherwise only a faster time replaces it, and animTable[98] shows
                    // which happened.
                    short seconds = (short)(playTimeMillis / 1000L);
                    short storedTime;
                    if ((storedTime = readShort(saveData, 199 + currentStage * 2)) != 0
                        && seconds >= readShort(saveData, 199 + currentStage * 2)) {
                        animTable[98] = 0;
                    } else {
                        writeShort(saveData, 199 + currentStage * 2, seconds);
                        animTable[98] = 1;
                    }
                    // Byte 18 + currentChar grows on each win at or past the frontier stage while
                    // the character is not marked dead, and any loss sets it back to 0.
                    if (!characterDead[currentChar]
                        && currentStage >= buttonIds[currentChar] + columnWidths[currentChar] - 1) {
                        saveData[18 + currentChar]++;
                    }
                }
            } else {
                saveData[18 + currentChar] = 0;
            }

            // Stages past the character's first stage: currentStage 7 with buttonIds 2 gives 5,
            // which for character 0 grants awards 6, 5, 1 and 2.
            int stageOffset = currentStage - buttonIds[currentChar];

            if (multiplayer) {
                grantAward(9);
            } else if (currentChar == 0) {
                if (stageOffset >= 0) {
                    grantAward(6);
                }
                if (stageOffset >= 2) {
                    grantAward(5);
                }
                if (stageOffset >= 5) {
                    grantAward(1);
                    grantAward(2);
                }
            } else if (currentChar == 1) {
                if (stageOffset >= 0) {
                    grantAward(0);
                }
                if (stageOffset >= 2) {
                    grantAward(7);
                }
                if (stageOffset >= 3) {
                    grantAward(2);
                }
                if (stageOffset >= 5) {
                    grantAward(4);
                    grantAward(8);
                }
            } else if (currentChar == 2) {
                if (stageOffset >= 0) {
                    grantAward(10);
                }
                if (stageOffset >= 2) {
                    grantAward(12);
                }
                if (stageOffset >= 5) {
                    grantAward(11);
                }
            }

            // These awards receive this round's condition as a value, unlike grantAward above.
            // recordStat stores the percentage and nine per-character bytes spaced three apart.
            if (!multiplayer) {
                setAward(15, awardFlag15);
                setAward(16, awardFlag16);
                setAward(10, countUnits(ownSide, false) == 0);
                setAward(12, collectTarget != 0 && collectedCount == 0);
                setAward(13, collectTarget != 0 && collectedCount == collectTarget);
                setAward(14, awardFlag14);
                // Needs fewer than 10% of the starting total left: a start of 50 gives a limit of
                // 5, found by integer division.
                setAward(17, remainingCount(ownSide) < initialTotals[ownSide] * 10 / 100);
                setAward(11, awardFlag11);
                recordStat(0, percent);
                recordStat(1, saveData[9 + currentChar]);
                recordStat(2, saveData[12 + currentChar]);
                recordStat(3, saveData[15 + currentChar]);
                recordStat(4, saveData[18 + currentChar]);
                recordStat(5, saveData[21 + currentChar]);
                recordStat(6, saveData[24 + currentChar]);
                recordStat(7, saveData[27 + currentChar]);
                recordStat(8, saveData[30 + currentChar]);
                recordStat(9, saveData[33 + currentChar]);
            }
        }

        if (!isFullGame && !isMultiplayer()) {

            if (!isMultiplayer()) {
                // counts retries of the same stage
                if (lastFailedStage != currentStage && lastFailedStage != -1) {
                    // A different earlier failed stage restarts the count at 1; the same stage, or
                    // no failure yet (-1), adds one, so a first failure goes from 0 to 1.
                    pendingFlag = 1;
                } else {
                    pendingFlag++;
                }
                lastFailedStage = currentStage;
            }

        } else {

            int own;
            // own is this device's side and other is the opposite side, each 0 or 1.
            int other = (own = activeSideIndex()) == 0 ? 1 : 0;
            int rivalPercent = rivalAttempts > 0 ? rivalHits * 100 / rivalAttempts : 0;

            if (isMultiplayer()) {
                // In multiplayer the sides come from equipped[0] instead, and when own is side 1
                // the percentages swap so each side keeps its own figure.
                own = equipped[0] == 0 ? 0 : 1;
                other = equipped[0] == 1 ? 0 : 1;
                if (own == 1) {
                    int swap = percent;
                    percent = rivalPercent;
                    rivalPercent = swap;
                }
                animTable[38] = countUnits(own, false);
                animTable[40] = 100 * (initialTotals[own] - currentTotals[own]);
                animTable[39] = 50 * rivalPercent;
                animTable[41] = sideTotals[other];
            }

            animTable[28] = 100 * (initialTotals[other] - currentTotals[other]);
            animTable[30] = 50 * percent;
            // Absolute value of -50 per own unit lost: 4 lost gives -200, stored as 200 and then
            // subtracted in the total.
            animTable[32] = -50 * (initialTotals[own] - currentTotals[own]) >= 0
                ? -50 * (initialTotals[own] - currentTotals[own])
                : -(-50 * (initialTotals[own] - currentTotals[own]));
            animTable[35] = bonusItems * 500;
            // Example: 2 bonus items, 3 rival units lost, 60% and a penalty of 100 give 1000 + 300
            // + 3000 - 100 = 4200, plus slots 94 and 95.
            animTable[34] = animTable[35] + animTable[28] + animTable[30] - animTable[32] + animTable[94] + animTable[95];
            animTable[36] = countUnits(other, false);
            animTable[37] = sideTotals[own];

            // A value of 1 in slot 7 replaces the total with a fixed figure before any comparison
            // with stored scores.
            if (animTable[7] == 1) {
                animTable[34] = 154321;
            }

            // Only phase 0, single-player, mode 0 overwrites the stored stage score, and only when
            // beaten. totalScore changes by the difference, so a replayed stage adds only its
            // gain: 3000 stored and 4200 new add 1200.
            int storedScore = readInt(saveData, 247 + currentStage * 4);

            if (phase == 0 && !multiplayer && gameModeIndex == 0 && storedScore < animTable[34]) {
                writeInt(saveData, 247 + currentStage * 4, animTable[34]);
                totalScore = totalScore - storedScore + animTable[34];
            }

            // bestScores is kept apart from the save record; slot 96 flags a new best for the
            // result screen.
            if (phase == 0 && !multiplayer && animTable[34] > bestScores[currentStage] && animTable[34] > 0) {
                bestScores[currentStage] = animTable[34];
                animTable[96] = 1;
            } else {
                animTable[96] = 0;
            }

            animTable[29] = computeRank();

            // A finished or multiplayer round clears the retry tracking used for failures.
            if (!isMultiplayer()) {
                lastFailedStage = -1;
                pendingFlag = 0;
            }
        }

        // number of total score thresholds crossed this round
        animTable[75] = 0;
        // Each check compares the totals before and after, so a rise from 290000 to 440000 counts
        // 2.
        if (totalScore >= 0 && previousTotal < 0) {
            animTable[75]++;
        }
        if (totalScore >= 300000 && previousTotal < 300000) {
            animTable[75]++;
        }
        if (totalScore >= 430000 && previousTotal < 430000) {
            animTable[75]++;
        }
        if (totalScore >= 580000 && previousTotal < 580000) {
            animTable[75]++;
        }
        if (totalScore >= 750000 && previousTotal < 750000) {
            animTable[75]++;
        }

        animTable[74] = chainRecord;
        animTable[76] = bonusItems;
        resultReady = true;

        // Runs only after resultReady is set, so saveProgress always sees complete results.
        if (showNow) {
            saveProgress();
        }
    }

    /**
     * Acts only when columnCount is 0. ammo2 is 12 for a win by a non-host, or by the host when
     * server goes with round 0 or client with round 1; otherwise it is 13. While paused2 or
     * delayCounter holds, the method returns early, so the rest waits for a later call.
     */
    private static void saveProgress() {

        if (columnCount != 0) {
            return;
        }

        if ((isFullGame && ((isHost() && ((soundPlayer.isServer()
                && currentRound == 0) || ((!soundPlayer.isServer() && currentRound == 1)))) || (!isHost())))) {
            ammo2 = 12;
        } else {
            ammo2 = 13;
        }

        // saveSucceeded keeps the blur from running twice; a thrown exception leaves it false,
        // which skips the block below and lets a later call try again.
        if (!paused2 && delayCounter == 0 && !saveSucceeded) {
            try {
                blurBackground();
                saveSucceeded = true;
            } catch (Exception ex) {
                saveSucceeded = false;
            }
        }

        if (paused2 || delayCounter > 0) {
            return;
        }

        if (saveSucceeded) {

            setState(4);
            lastSavedLevel = -1;

            setState2(11);

            for (int i = 11; i < 128; i++) {
                if (i != 50 && i != 59 && sprites[i] != null) {
                    sprites[i].dispose();
                    sprites[i] = null;
                }
            }

            if (sprites[3] != null) {
                sprites[3].dispose();
                sprites[3] = null;
            }

            // Requests garbage collection after the sprites above are released and before the
            // result resources load.
            System.gc();

            if (isFullGame && !isMultiplayer()) {

                dirtyFlag = false;

                animTable[99] = 0;

                if (gameModeIndex != 2) {

                    // A win at the frontier stage moves the frontier up one stage.
                    if (currentChar != 3 && currentStage == buttonIds[currentChar] + columnWidths[currentChar] - 1) {
                        columnWidths[currentChar]++;
                    }

                    // rewardClaimed makes the reward sprites and the notice in slot 99 appear only
                    // the first time.
                    if (columnWidths[0] >= 4) {
                        if (!rewardClaimed[1]) {
                            animTable[99] = 1;
                            buildUnitSprites(130, 0, 136, 1);
                        }
                        rewardClaimed[1] = true;
                    }

                    // Passing the character's stage count clamps it back and marks the character
                    // done. nextState becomes 12 only when this completes all three characters for
                    // the first time and the character is not blocked; otherwise it is 25.
                    if (columnWidths[currentChar] > defaultLevels2[currentChar]) {

                        boolean allDone = characterDead[0] && characterDead[1] && characterDead[2];
                        columnWidths[currentChar] = defaultLevels2[currentChar];
                        characterDead[currentChar] = true;

                        if (characterDead[0] && characterDead[1]) {
                            if (!rewardClaimed[2]) {
                                animTable[99] = 1;
                                buildUnitSprites(131, 0, 138, 1);
                            }
                            rewardClaimed[2] = true;
                        }

                        if (!allDone && (characterDead[0] && characterDead[1] && characterDead[2])
                            && !blockedFlags[currentChar]) {
                            nextState = 12;
                        } else {
                            nextState = 25;
                        }

                    }

                }

                saveGame();

            }

            // The prepareLayer calls must come between loadResource and closeStream.
            loadResource("/6");
            // 145 for action 12, 144 otherwise, and nId - 144 turns these into 1 and 0; a
            // final-stage win uses 146 + currentChar instead, giving 2 and up.
            int nId = ammo2 == 12 ? 145 : 144;

            if (isFullGame && gameModeIndex == 0 && !blockedFlags[currentChar] && currentStage == buttonIds[currentChar]
                + defaultLevels2[currentChar] - 1) {
                nId = 146 + currentChar;
            }

            prepareLayer(nId, nId - 144);

            if (isFullGame || isMultiplayer()) {
                prepareLayer(149, 5);
                prepareLayer(150, 6);
            }

            if (flagBits[151] != 0) {
                prepareLayer(151, 7);
            }

            closeStream();

            requestAction(ammo2);

            // Setting blockedFlags makes frame 66 appear only once per character; later wins on
            // that stage push 65.
            if (isFullGame && gameModeIndex == 0 && !blockedFlags[currentChar] && currentStage == buttonIds[currentChar]
                + defaultLevels2[currentChar] - 1) {
                pushFrame(66);
                blockedFlags[currentChar] = true;
            } else {
                pushFrame(65);
            }

        }

    }

    /**
     * Picks what follows a round from cheatCode and the outcome fields. The listed codes return at
     * once. Code 54 only signals or resends over the link. Any other code cancels timers and
     * chooses the next state for single-player wins, multiplayer, or losses.
     */
    private static void handleCommand() {

        if (cheatCode == 71 || cheatCode == 55 || cheatCode == 7 || cheatCode == 65 || cheatCode == 66
            || cheatCode == 66 || (cheatCode == 23 && bombCount == -1) || cheatCode == 73 || cheatCode == 53) {
            return;
        }

        if (cheatCode == 54) {
            if (cheatEnabled) {
                soundPlayer.sendSignal(3, true);
            } else if (soundPlayer.isServer() && hasHelp && !soundPlayer.isSending()) {
                soundPlayer.resend();
            }
            return;
        }

        cancelAllTimers();

        if (isFullGame && !isMultiplayer()) {

            if (gameModeIndex == 2) {

                // A pending retry takes priority and clears itself.
                if (retryPending) {
                    retryPending = false;
                    setState(18);
                    return;
                }

                setState(11);

                nextState = multiplayer && !extraRetry ? 24 : 12;

            } else {

                // The case that saveProgress has just clamped: the frontier is the current stage
                // and one more would pass the stage count. nextState 12, set there after a first
                // full completion, leads to state 26.
                if (currentChar != 3 && currentStage == buttonIds[currentChar] + columnWidths[currentChar] - 1
                    && columnWidths[currentChar] + 1 > defaultLevels2[currentChar]) {
                    if (nextState == 12) {
                        setState(26);
                    } else {
                        setState(11);
                    }
                } else {
                    // introTimer receives the frontier stage number.
                    introTimer = buttonIds[currentChar] + columnWidths[currentChar] - 1;
                    setState(11);
                    nextState = 24;
                }

            }

        } else if (isMultiplayer()) {

            clearAllTargets();

            introTimer = currentStage;

            if (isHost()) {

                // When bombCount is 1 and cheatEnabled is false, the host resends if it can, or
                // else sends command 10 and pushes frame 54. Otherwise it sends command 9 once,
                // with cheatEnabled marking it sent, and sleeps 500 ms before changing state.
                if (bombCount == 1 && !cheatEnabled) {

                    if (hasHelp && !soundPlayer.isSending()) {
                        soundPlayer.resend();
                    } else {
                        soundPlayer.sendCommand((byte)10, (byte)1);
                        pushFrame(54);
                    }

                } else {

                    if (!cheatEnabled) {
                        soundPlayer.sendCommand((byte)9, (byte)1);
                        cheatEnabled = true;
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                    }

                    setState(11);
                    nextState = 12;

                }

            } else {
                if (bombCount == 1) {
                    setState(16);
                } else {
                    setState(11);
                    nextState = 12;
                }
            }

        } else {
            // After a loss, frame 22 is pushed once the same stage has failed at least three times
            // and bonusTimer is positive, otherwise 24; codes 24 and 22 push neither.
            if (cheatCode != 24 && cheatCode != 22) {
                if (pendingFlag >= 3 && bonusTimer > 0) {
                    pushFrame(22);
                } else {
                    pushFrame(24);
                }
            }
            if (gameModeIndex == 2) {
                nextState = 12;
            }
        }

    }

    // Averages two pixels, turns the result grey and tints it blue or red.
    private static int blendPixel(int pixel1, int pixel2, boolean useBlue) {

        int r1 = (pixel1 & 0x00FF0000) >> 16;
        int g1 = (pixel1 & 0x0000FF00) >> 8;
        int b1 = (pixel1 & 0x000000FF);

        int r2 = (pixel2 & 0x00FF0000) >> 16;
        int g2 = (pixel2 & 0x0000FF00) >> 8;
        int b2 = (pixel2 & 0x000000FF);

        // Example: 0xC08040 with 0x402000 averages to r 128, g 80, b 32 and grey 80; with blue,
        // red = 80 - 55 = 25 and blue = 32 + 80 = 112, giving 0x195070.
        int r = (r1 + r2) / 2;
        int g = (g1 + g2) / 2;
        int b = (b1 + b2) / 2;

        int avg = (r + g + b) / 3;
        avg = avg & 0xFF;
        int red, blue;

        if (useBlue) {
            red = avg - ((255 - b) / 4);
            if (red < 0)
                red = 0;
            blue = b + avg;
            if (blue > 255)
                blue = 255;
        } else {
            blue = avg - ((255 - r) / 4);
            if (blue < 0)
                blue = 0;
            red = r + avg;
            if (red > 255)
                red = 255;
        }
        return blue | g << 8 | red << 16;
    }

    // Copies the screen into the back buffer, smeared and tinted, two lines at a time.
    private static void blurBackground() {

        // Holds two rows of 176 pixels; the screen is taken as a fixed 176 by 220.
        int px[] = new int[176 * 2];

        screenGraphics.setClip(0, 0, 176, 220);
        graphics.setClip(0, 0, 176, 220);

        // Blue for a single-player win, or in link play when the round's side has equipped value
        // 1; red otherwise.
        boolean blue = (isFullGame && phase == 0)
            || (phase != 0 && currentRound >= 0 && equipped[currentRound] == 1);

        for (int y = 0; y < 220; y += 2) {

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
            DirectGraphics dg2 = DirectUtils.getDirectGraphics(graphics);
            directGraphics.getPixels(px, 0, 176, 0, y, 176, 2, DirectGraphics.TYPE_INT_8888_ARGB);

            int bb = 0;
            for (int n = 0; n < 2; n++) {

                // The row's first pixel is blended with its own start value eight times. Each
                // later pixel blends with the finished pixel on its left, so the colour smears to
                // the right.
                int p = px[bb];

                for (int i = 0; i < 8; i++) {
                    px[bb] = blendPixel(p, px[bb], blue);
                }
                bb++;

                for (int x = 1; x < 176; x++) {
                    px[bb] = blendPixel(px[bb], px[bb - 1], blue);
                    bb++;
                }

            }

            // The rows are written to graphics at the same height, two rows per pass.
            dg2.drawPixels(px, false, 0, 176, 0, y, 176, 2, 0,
                DirectGraphics.TYPE_INT_8888_ARGB);

        }

    }

    /**
     * Draws backgroundImage over the whole 176 by 220 screen unless cheatCode is one of those
     * listed. Sprite.bindGraphics is moved to graphics around the draw and set back to
     * screenGraphics afterwards.
     */
    private static void drawBackground() {
        if (cheatCode != 71 && cheatCode != 55 && cheatCode != 7 && cheatCode != 23 && cheatCode != 73
            && cheatCode != 53) {
            screenGraphics.setClip(0, 0, 176, 220);
            Sprite.bindGraphics(graphics);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            Sprite.bindGraphics(screenGraphics);
        }
    }

    /**
     * Creates the link object only when the javax.bluetooth.LocalDevice class loads; otherwise the
     * exception is swallowed and soundPlayer stays as it was.
     */
    private static void initBluetooth() {

        try {

            Class device = null;
            device = Class.forName("javax.bluetooth.LocalDevice");

            if (device != null) {
                soundPlayer = new BluetoothLink();
            }

        } catch (Exception ex) {
        }

        // Runs whether or not Bluetooth exists and keeps the low 32 bits of the clock.
        currentFrame = (int)System.currentTimeMillis();

    }

    private static boolean isHost() {
        if (phase == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False when the link's server flag agrees with btRole (server with role 0, client with role
     * 1), true otherwise.
     */
    private static boolean isConnectionOk() {
        if ((!soundPlayer.isServer() && btRole == 1) || (soundPlayer.isServer() && btRole == 0)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Non-hosts are always ready. The host sends command 8 once, with fullScreen as the sent
     * marker, and reports ready only once autoPlay2 is set; it then clears both, so the next start
     * sends again.
     */
    private static boolean isReadyToStart() {

        if (isHost()) {

            if (!fullScreen) {
                soundPlayer.sendCommand((byte)8, (byte)0);
                fullScreen = true;
            }

            if (autoPlay2) {
                autoPlay2 = false;
                fullScreen = false;
                return true;
            }

            return false;

        } else {
            return true;
        }

    }

    /**
     * Sends an event only in phase 2 when isConnectionOk is false. A missing sprite or targetUnit
     * goes out as id -2, targetUnit's id is the last value, and a sprite with id 3000 is never
     * sent.
     */
    private static void sendEvent(int i1, int i2, Sprite2 s1, int i3, int i4, int i5, int i6) {

        if (phase == 2 && !isConnectionOk()) {

            short id1 = -2;
            if (s1 != null) {
                id1 = s1.id;
            }

            short id2 = -2;
            if (targetUnit != null) {
                id2 = targetUnit.id;
            }

            if (id1 != 3000) {
                soundPlayer.sendEvent(i1, i2, id1, i3, i4, i5, i6, id2);
            }
        }

    }

    /**
     * Searches the first unitCount entities, each followed by its two children, then the 180 slots
     * of allSprites3, and returns the first match or null. Entities up to unitCount must be
     * non-null.
     */
    public static final Sprite2 findEntityById(int id) {

        for (int i = 0; i < unitCount; i++) {

            if (entities[i].id == id) {
                return entities[i];
            }

            for (int n = 0; n < 2; n++) {

                Sprite2 s3 = entities[i].child(n);

                if (s3 != null && s3.id == id) {
                    return s3;
                }

            }

        }

        for (int i = 0; i < 180; i++) {
            if (allSprites3[i] != null && allSprites3[i].id == id) {
                return allSprites3[i];
            }
        }

        return null;
    }

    /**
     * While not searching, codes 0 to 3 choose a listed device and jump btStep to 8. Code 4 builds
     * a connection string from the device list and step, then adds 2 to the step. Past step 6,
     * during a search or in link state -2, it switches to state 124 and sets clipMode 12.
     */
    private static void updateConnection() {

        if (!searching) {

            if (btStep <= 6 && !soundPlayer.isSearching() && soundPlayer.getState() != -2) {

                if (btCommand > -1 && btCommand < 4) {
                    soundPlayer.selectDevice(btCommand);
                    btStep = 8;
                } else if (btCommand == 4) {
                    lastMessage = buildMessage(soundPlayer.getDevices(), btStep);
                    soundPlayer.connect(lastMessage);
                    btStep += 2;
                }

            } else {
                switchState(124, 0);
                clipMode = 12;
            }
        }

        // On every call, a search older than 20 seconds closes the link and forces btStep to 8.
        if ((System.currentTimeMillis() - searchStart) > (20 * 1000)) {
            soundPlayer.close();
            searching = false;
            btStep = 8;
        }
    }

    /**
     * Lowers roundTime by frameDelta until the peer is ready, calling onTimeout on every call once
     * it is at or below zero; when ready, it resets and enters state 4.
     */
    private static void updateCountdown() {

        if (!isPeerReady()) {
            roundTime -= frameDelta;

            if (roundTime <= 0) {
                soundPlayer.onTimeout();
            }
        } else {

            resetState2();
            setState(4);

        }
    }

    /**
     * The first call while not connected starts the handshake and sets btConnected, so the
     * handshake starts only once; being ready also needs peerReady.
     */
    private static boolean isPeerReady() {

        if (btConnected && peerReady)
            return true;

        if (!btConnected) {
            soundPlayer.startHandshake();
            btConnected = true;
        }
        return false;
    }

    /**
     * The timeout runs only while connected, in mode 2, outside clipMode 6 and with cheatEnabled
     * clear; at zero the link is made inactive and then told of the timeout. update() runs on
     * every call while a link exists.
     */
    private static void updateBluetooth() {

        if (soundPlayer != null) {

            if (soundPlayer.isConnected()
                && (soundPlayer.getMode() == 2
                && clipMode != 6)
                && !cheatEnabled) {

                roundTime -= frameDelta;
                if (roundTime <= 0) {
                    soundPlayer.setActive(false);
                    soundPlayer.onTimeout();
                }

            }

            soundPlayer.update();
        }

        // A lost peer is handled once: the flag is cleared before entering state 16.
        if (peerLost) {
            peerLost = false;
            setState(16);
        }
    }

    /**
     * When cheatEnabled is set, the link is closed and the flag cleared. A link that still reports
     * connected is made inactive, and frame 126 is pushed.
     */
    public static void pauseSession() {

        if (cheatEnabled) {
            soundPlayer.close();
            cheatEnabled = false;
        }

        if (soundPlayer != null && soundPlayer.isConnected()) {
            soundPlayer.setActive(false);
            pushFrame(126);
        }

    }

}
