/*
 * Runs the game canvas on its own thread and keeps nearly all game state in static fields that
 * every method reads and writes directly. A fixed 463-byte record stores and restores settings,
 * scores and per-character data. Two 41x51 images are built and then cross-faded onto the screen a
 * step per call. Sound requests are gated by cost and cooldown in a normal slot and a special slot
 * before being queued to SoundManager. Key codes become bit masks that are buffered between
 * callbacks and folded into held and pressed masks once per frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {

    /**
     * Flat pairs of key and cooldown multiplier, scanned by getCooldownMultiplier; keys not listed
     * get multiplier 1.
     */
    public static final byte[] cooldownTable;
    /**
     * Keys below 11 listed here are handled in the special slot by isLocalId, as are all keys of
     * 11 and above.
     */
    public static final byte[] packedData;
    /**
     * Flat pairs of key and cost, scanned by getCost; cost acts as priority when requests compete
     * for a slot.
     */
    public static final byte[] paletteData;
    public static Sprite[] sprites;
    public static BluetoothLink soundPlayer;
    public static int bonusTimer;
    public static boolean paused2;
    public static int lockCount;
    public static int gameState;
    public static int frameDelta;
    public static String errorText;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    public static boolean fireHeld;
    public static int delayCounter;
    public static Entity activeEntity;
    public static int cycleIndex;
    public static int lowStage;
    public static int indexOffset;
    public static int currentAction;
    public static int[] cameraPath;
    public static int[] entryRefs;
    public static boolean cycleActive;
    public static short[] queueActions;
    public static byte[] byteTable;
    public static int[] colorTable;
    public static int[] colorMap;
    public static int[] effectFlags;
    public static boolean needsCamRedraw;
    public static boolean mpAdvanced;
    public static boolean canControl2;
    public static byte[] saveData;
    public static int totalEntries;
    public static int[][] collisionMap;
    public static final int[][] gridTemplate;
    public static int[][] tileLayers;
    public static byte[] activeButtonSkin2;
    public static int columnCount;
    public static boolean dirtyFlag;
    public static boolean[] rewardClaimed;
    public static boolean[] characterDead;
    public static boolean[] blockedFlags;
    public static int[] columnWidths;
    public static final int[] defaultLevels2;
    public static int currentChar;
    public static Entity camera;
    public static boolean attackMode;
    public static boolean multiplayer;
    public static int clipX;
    public static int clipY;
    public static int[] bestScores;
    public static int bonus;
    public static int cachedLevel;
    public static int bonusTotal;
    public static int currentMode;
    public static int poolCount;
    public static int tileCount;
    public static int entityCount;
    public static int activeButtonSkin;
    public static byte[] cachedBitmap;
    public static int comboCount4;
    /**
     * One bitmask per layer naming which modules prepareLayer builds; 268435455 marks a layer with
     * no bits set yet.
     */
    public static int[] flagBits;
    public static int colorPaletteIndex;
    public static boolean hasNextLevel;
    public static int[] animTable;
    public static boolean needsRedraw;
    public static int menuTimer2;
    public static byte[] saveData2;
    public static Graphics mapGraphics;
    public static Graphics overlayGraphics;
    public static Image mapImage;
    public static Image overlayImage;
    public static int fadeStep2;
    public static int fromX;
    public static int fromY;
    public static int toX;
    public static int toY;
    public static boolean lowIdsEnabled;
    public static boolean fadeDone;
    public static int autoScene;
    public static int lastNormalKey;
    public static int defaultScene;
    public static int lastNormalCost;
    public static int lastSpecialCost;
    public static long normalStartMillis;
    public static long specialStartMillis;
    public static int maxFrames;
    public static int heldKeys;
    public static int pressedKeys;
    public static int prevHeld;
    public static int holdTicks;
    public static int newKeys;
    public static int releasedKeys;
    public static int cursorRow;
    public static int[] holdCounts;
    /**
     * Ring of 32 key masks; keyWriteIndex wraps with & 31 and keyCount stops at 32, so the oldest
     * entries are overwritten.
     */
    public static int[] keyQueue;
    public static int keyWriteIndex;
    public static int keyCount;
    public static int keyPressCount;
    public static int keyReleaseCount;
    public static final int[] offsetTable;
    /**
     * Contiguous sprite bytes built by unpackSprites; spriteOffsets holds each entry's start
     * within this array.
     */
    public static byte[] spriteData;
    public static short[] spriteOffsets;
    public static Graphics screenGraphics = null;
    /**
     * Negative until startThread runs, so its check lets the thread start only once.
     */
    public static int clipMode;

    public final void startThread() {
        if (clipMode >= 0) {
            return;
        }
        // The random seed is taken from the clock, so each start seeds differently.
        seedRandom(System.currentTimeMillis());
        clipMode = 0;
        new Thread(this).start();
    }

    /**
     * Writes the save layout: byte 0 is the version 8, bytes 2 to 4 flags, 5 cachedLevel, 6 a
     * played-before flag, 7 bonusTimer, 8 currentMode, 90 to 102 saveData, 103 to 198 the scores,
     * 343 to 362 five character records, then a length-prefixed name at 363. Any exception is
     * ignored, so a failed write leaves no trace.
     */
    public static void saveGame() {

        byte[] buff = saveData2;

        try {
            writeByte(buff, 0, (byte) 8);

            writeByte(buff, 2, boolToInt(fireHeld));

            writeByte(buff, 3, boolToInt(hasNextLevel));
            writeByte(buff, 4, boolToInt(dirtyFlag));

            writeByte(buff, 7, (byte) bonusTimer);

            writeByte(buff, 5, (byte) cachedLevel);
            // Byte 6 is written back with its own value, so the played-before flag set by
            // resetSaveData survives each save.
            writeByte(buff, 6, saveData2[6]);

            writeByte(buff, 8, (byte) currentMode);

            System.arraycopy(saveData, 0, buff, 90, 13);

            // 24 ints of 4 bytes each: the last starts at 103 + 23 * 4 = 195 and ends at 198.
            for (int i = 0; i < 24; i++) {
                writeInt(buff, 103 + (i * 4), bestScores[i]);
            }

            // n runs 0 to 19 over five records of four bytes, filling 343 to 362 and leaving 363
            // for the name length.
            int n = 0;
            for (int i = 0; i < 5; i++) {
                writeByte(buff, 343 + n++, boolToInt(rewardClaimed[i]));
                writeByte(buff, 343 + n++, (byte) columnWidths[i]);
                writeByte(buff, 343 + n++, boolToInt(characterDead[i]));
                writeByte(buff, 343 + n++, boolToInt(blockedFlags[i]));
            }

            if (soundPlayer != null && soundPlayer.getPeerName() != null) {
                writeSizedString(buff, 363, soundPlayer.getPeerName());
            } else {
                // A zero length byte makes loadGame skip reading a name.
                writeByte(buff, 363, (byte) 0);
            }

            writeRecord("PanzerGeneral", buff);

        } catch (Exception e) {
        }
    }

    /**
     * Accepts the record only if it exists, is exactly 463 bytes and starts with version 8;
     * otherwise defaults are set in memory and nothing is written.
     */
    private static void loadGame() {

        saveData2 = readRecord("PanzerGeneral");

        byte[] buff;

        // A missing or foreign record resets the save data without writing it back
        if ((buff = saveData2) == null || buff.length != 463 || byteAt(buff, 0) != 8) {
            resetSaveData(false);
            return;
        }

        fireHeld = (byteAt(buff, 2) == 1);
        hasNextLevel = (byteAt(buff, 3) == 1);
        dirtyFlag = (byteAt(buff, 4) == 1);


        cachedLevel = byteAt(buff, 5);
        saveData2[6] = byteAt(buff, 6);
        bonusTimer = byteAt(buff, 7);

        currentMode = byteAt(buff, 8);

        System.arraycopy(buff, 90, saveData, 0, 13);

        for (int i = 0; i < 24; i++) {
            bestScores[i] = intAt(buff, 103 + (i * 4));
        }
        // Runs after bestScores is filled so it works from the loaded values.
        recalcScore();

        int n = 0;

        for (int i = 0; i < 5; i++) {
            rewardClaimed[i] = (byteAt(buff, 343 + n++) == 1);
            columnWidths[i] = byteAt(buff, 343 + n++);
            characterDead[i] = (byteAt(buff, 343 + n++) == 1);
            blockedFlags[i] = (byteAt(buff, 343 + n++) == 1);
        }

        byte nameSize;

        // Only a positive length byte reads a name; zero or negative leaves the peer name
        // untouched.
        if ((nameSize = byteAt(buff, 363)) > 0) {
            String peer = readString(buff, 364, (int) nameSize);
            soundPlayer.setPeerName(peer);
        }
    }

    /**
     * Writes a one-byte length followed by as many bytes of getBytes in the platform default
     * encoding as fit, and returns the offset just past them.
     */
    private static int writeSizedString(byte[] b, int offset, String str) {
        byte[] ss = str.getBytes();
        int ssize = Math.min(ss.length, Math.min(b.length - offset - 1, Byte.MAX_VALUE));
        b[offset++] = (byte) ssize;
        System.arraycopy(ss, 0, b, offset, ssize);
        offset += ssize;
        return offset;
    }

    /**
     * Decodes with the platform default encoding, matching writeSizedString.
     */
    private static String readString(byte[] b, int offset, int nameSize) {
        byte[] ss = new byte[nameSize];
        System.arraycopy(b, offset, ss, 0, nameSize);
        String str = new String(ss);
        return str;
    }

    /**
     * Builds a blank 463-byte buffer and default state, carrying over only whether byte 6 of the
     * old buffer was nonzero. The argument decides whether the defaults are also written to the
     * record.
     */
    private static void resetSaveData(boolean saveGame) {
        boolean playedBefore = (saveData2 != null && saveData2[6] != 0);

        dirtyFlag = true;
        saveData2 = new byte[463];
        writeByte(saveData2, 8, (byte) currentMode);

        bonusTimer = 1;

        writeByte(saveData2, 6, boolToInt(playedBefore));

        // Every character starts claimed at width 1, alive and unblocked; characters 1 and 2 are
        // then unclaimed and column 4 takes its entry from defaultLevels2.
        for (int i = 0; i < 5; i++) {
            rewardClaimed[i] = true;
            columnWidths[i] = 1;
            characterDead[i] = false;
            blockedFlags[i] = false;
        }

        currentChar = 0;
        rewardClaimed[1] = false;
        rewardClaimed[2] = false;
        columnWidths[4] = defaultLevels2[4];

        bestScores = new int[24];
        saveData = new byte[13];

        bonus = 0;
        cachedLevel = 0;

        if (soundPlayer != null) {
            soundPlayer.setPeerName(null);
        }
        if (saveGame) {
            saveGame();
        }
    }

    /**
     * Clearing the sentinel first means the first call leaves only the new bit: with b = 3 the
     * layer mask becomes 8.
     */
    public static void setFlagBit(int layerIndex, int b) {
        // 268435455 marks a layer whose bits have not been set yet
        if (flagBits[layerIndex] == 268435455) {
            flagBits[layerIndex] = 0;
        }
        flagBits[layerIndex] |= (1 << b);
    }

    private static boolean testFlagBit(int layerIndex, int b) {
        if ((flagBits[layerIndex] & (1 << b)) != 0) {
            return true;
        }
        return false;
    }

    private static void paintLayer(int layerIndex, int panX, int panY, int width, int height) {
        sprites[layerIndex].paintFrame(panX, panY, width, height);
    }

    /**
     * Loads the layer's sprite from resource entry i2 of the open stream the first time only, so
     * callers reset the slot to null to force a reload. For an included layer it builds every
     * flagged module with the layer's colorTable entry, then trims the data array to that entry's
     * length, or clears it when the entry is 0. Trimming has to follow the builds, which still
     * read the full data.
     */
    private static void prepareLayer(int layerIndex, int i2) {

        if (sprites[layerIndex] == null) {
            sprites[layerIndex] = new Sprite();
            sprites[layerIndex].load(readBytes(i2), 0);
        }

        if (isIncluded(layerIndex)) {

            for (int i = 0; i < sprites[layerIndex].moduleCount; i++) {
                if (testFlagBit(layerIndex, i)) {
                    sprites[layerIndex].buildModule(i, colorTable[layerIndex], -1, -1);
                }
            }

            if (colorTable[layerIndex] == 0) {
                sprites[layerIndex].clearData();
            } else if (colorTable[layerIndex] < sprites[layerIndex].dataLengths.length) {
                byte[] temp = new byte[sprites[layerIndex].dataLengths[colorTable[layerIndex]]];
                System.arraycopy(sprites[layerIndex].data, 0, temp, 0, sprites[layerIndex].dataLengths[colorTable[layerIndex]]);
                sprites[layerIndex].data = temp;
            }
        }
    }

    /**
     * World coordinates are 8.8 fixed point: the camera offset is added before the shift, so i =
     * 512 with camera.x = 256 gives (768 >> 8) + clipX = 3 + clipX.
     */
    public static final int toScreenX(int i) {
        return (i + camera.x >> 8) + clipX;
    }

    public static final int toScreenY(int j) {
        return (j + camera.y >> 8) + clipY;
    }

    /**
     * Rebuilds layer 140 and the two given layers from resource "/5", loading each layer from
     * entry layer - 128. It paints a black frame holding layer 140 into mapImage and the two
     * layers into overlayImage, both with a white border. The arguments are kept for the final
     * repaint in updateFade, and animTable[101] = 0 marks the fade as running.
     */
    private static void buildUnitSprites(int layerRight, int aniRight, int layerLeft, int aniLeft) {
        openResource("/5");

        sprites[140] = null;
        sprites[layerRight] = null;
        sprites[layerLeft] = null;

        // Resetting the flag sentinels with the null slots makes prepareLayer start these layers
        // from an empty module set.
        flagBits[140] = 268435455;
        flagBits[layerRight] = 268435455;
        flagBits[layerLeft] = 268435455;

        prepareLayer(140, 12);
        prepareLayer(layerRight, layerRight - 128);
        prepareLayer(layerLeft, layerLeft - 128);

        // The stream is closed only after the three layer loads, which read from it.
        closeStream();

        fadeStep2 = 0;

        mapImage = Image.createImage(41, 51);
        mapGraphics = mapImage.getGraphics();
        Sprite.setTarget(mapGraphics);

        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, 41, 51);
        paintLayer(140, 0, 0, 51, 0);
        mapGraphics.setColor(16777215);

        mapGraphics.drawRect(0, 0, 40, 50);

        overlayImage = Image.createImage(41, 51);
        overlayGraphics = overlayImage.getGraphics();
        Sprite.setTarget(overlayGraphics);
        paintLayer(layerRight, aniRight, 20, 25, 0);

        // Layer 130 is drawn 10 pixels further left; other layers use x 0.
        paintLayer(layerLeft, aniLeft, layerRight == 130 ? -10 : 0, 51, 0);

        overlayGraphics.setColor(16777215);
        overlayGraphics.drawRect(0, 0, 40, 50);

        // Drawing goes back to the screen so later sprite calls do not land in the overlay image.
        Sprite.setTarget(screenGraphics);
        animTable[101] = 0;
        fromX = layerRight;
        fromY = aniRight;
        toX = layerLeft;
        toY = aniLeft;
    }

    /**
     * Each call blends the two images at fadeStep2 percent and raises it by 2, so 50 calls take it
     * from 0 to 100. At 100 the images are released and animTable[101] is set to 1. From then on,
     * since fadeStep2 stays 100, each call draws the two layers directly inside the 41x51 box at
     * 68, 81.
     */
    private static void updateFade() {
        screenGraphics.setClip(0, 0, 176, 220);
        offscreenGraphics.setClip(0, 0, 176, 220);
        int x_ = 68;
        int y_ = 81;

        if (fadeStep2 < 100 && mapGraphics != null) {
            int[] arr3 = new int[51];
            int[] arr4 = new int[51];
            int[] destRgb = new int[51];

            // Cross-fade the two prepared images row by row
            for (int y2 = 0; y2 < 51; y2++) {
                DirectGraphics dg3 = DirectUtils.getDirectGraphics(mapGraphics);

                // Reads one 41-pixel row of each image in 8888 format so both rows can be mixed
                // channel by channel.
                dg3.getPixels(arr3, 0, 41, 0, y2, 41, 1, 8888);
                dg3 = DirectUtils.getDirectGraphics(overlayGraphics);
                dg3.getPixels(arr4, 0, 41, 0, y2, 41, 1, 8888);

                for (int x2 = 0; x2 < 41; x2++) {
                    int color3 = arr3[x2];
                    int r3 = (color3 & 16711680) >> 16;
                    int g3 = (color3 & 65280) >> 8;
                    int b3 = color3 & 255;
                    color3 = arr4[x2];
                    int r4 = (color3 & 16711680) >> 16;
                    int g4 = (color3 & 65280) >> 8;
                    int b4 = color3 & 255;
                    // Each term is truncated separately: at fadeStep2 = 50, r4 = 100 and r3 = 200
                    // give 50 + 100 = 150.
                    int r = r4 * fadeStep2 / 100 + r3 * (100 - fadeStep2) / 100;
                    int g = g4 * fadeStep2 / 100 + g3 * (100 - fadeStep2) / 100;
                    int b = b4 * fadeStep2 / 100 + b3 * (100 - fadeStep2) / 100;
                    destRgb[x2] = b | g << 8 | r << 16;
                }
                DirectGraphics dg2 = DirectUtils.getDirectGraphics(screenGraphics);

                dg2.drawPixels(destRgb, false, 0, 41, x_, y_ + y2, 41, 1, 0, 8888);
            }
            fadeStep2 += 2;
        } else if (mapGraphics != null) {
            animTable[101] = 1;
            mapGraphics = null;
            overlayGraphics = null;
            mapImage = null;
            overlayImage = null;
        }

        if (fadeStep2 == 100) {
            // Clipping to the box keeps the layer repaint from drawing past the border.
            screenGraphics.setClip(x_, y_, 41, 51);
            offscreenGraphics.setClip(x_, y_, 41, 51);

            paintLayer(fromX, fromY, x_ + 20, y_ + 25, 0);
            paintLayer(toX, toY, x_ + (fromX == 130 ? -10 : 0), y_ + 51, 0);

            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(x_, y_, 40, 50);
            screenGraphics.setClip(0, 0, 176, 220);
            offscreenGraphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Index 809 in attack mode clears the cached bitmap without setting needsRedraw; any other
     * index extracts the sprite and asks for a redraw.
     */
    private static void loadResource(int index) {
        if (index == 809 && attackMode) {
            cachedBitmap = null;
            return;
        }

        cachedBitmap = extractSprite(index);
        needsRedraw = true;
    }

    /**
     * Acts only in multiplayer: a positive comboCount4 is reloaded as a resource index, and
     * anything else clears the cached bitmap.
     */
    private static void reloadPendingTrack() {
        if (!multiplayer) {
            return;
        }
        if (comboCount4 > 0) {
            loadResource(comboCount4);
            needsRedraw = true;
        } else {
            cachedBitmap = null;
        }
    }

    /**
     * Loads the strings from "/1", sets up 18 sound slots, then loads each of the 18 sounds from
     * "/9". Each load has its own try, so one failing sound does not stop the rest.
     */
    private static void clearCaches() {
        try {
            loadStrings("/1");

            SoundManager.initialize(18);

        } catch (Exception e) {
        }

        for (int i = 0; i < 18; i++) {
            try {
                SoundManager.playSound("/9", i);
            } catch (Exception e) {
            }
        }

        closeStream();
    }

    /**
     * Playback length in milliseconds for keys 0 to 17, used by the cooldown checks; other keys
     * count as 1000.
     */
    private static int getDurationMillis(int index) {
        switch (index) {

            case 0:
                return 420;
            case 1:
                return 1970;
            case 2:
                return 850;
            case 3:
                return 350;
            case 4:
                return 1240;
            case 5:
                return 1990;
            case 6:
                return 2080;
            case 7:
                return 2030;
            case 8:
                return 1200;
            case 9:
                return 1070;
            case 10:
                return 910;
            case 11:
                return 36101;
            case 12:
                return 2400;
            case 13:
                return 5416;
            case 14:
                return 17454;
            case 15:
                return 38019;
            case 16:
                return 13363;
            case 17:
                return 8534;
            default:
                return 1000;
        }
    }

    /**
     * Linear scan of key and cost pairs; a key that is not listed costs 1.
     */
    private static int getCost(int key) {
        for (int i = 0; i < paletteData.length; i += 2) {
            if (paletteData[i] == key) {
                return paletteData[i + 1];
            }
        }

        return 1;
    }

    /**
     * Tells whether the key's slot still counts as busy. With a multiplier below 1 the slot is
     * busy for as long as its start time is nonzero, until cancelTimer clears it. Otherwise it is
     * busy for duration times multiplier after the start: key 3 with multiplier 2 stays busy for
     * 700 ms. A start time later than now counts as not busy.
     */
    private static boolean isRecentlyUsed(int key) {
        if (key < 0) {
            return false;
        }

        long curTime = System.currentTimeMillis();

        int cdTime;
        if ((cdTime = getCooldownMultiplier(key)) < 1
                && (
                isLocalId(key) ? specialStartMillis != 0L : normalStartMillis != 0L)) {
            return true;
        }

        if (isLocalId(key) && specialStartMillis > curTime - getDurationMillis(key) * cdTime && specialStartMillis <= curTime) {
            return true;
        }

        if (isLocalId(key)) {
            return false;
        }


        if (normalStartMillis > curTime - getDurationMillis(key) * cdTime && normalStartMillis <= curTime) {
            return true;
        }

        return false;
    }

    /**
     * Returns true while more than 200 ms of the key's playback remain; special keys ignore the
     * multiplier. A normal key with multiplier 0 returns true whenever its start time is not in
     * the future, including after a reset to 0.
     */
    private static boolean isReady(int key) {
        if (key < 0) {
            return false;
        }

        long curTime = System.currentTimeMillis();

        // isReady for special
        if (isLocalId(key) && specialStartMillis + getDurationMillis(key) - 200L > curTime
                && specialStartMillis <= curTime) {
            return true;
        }

        if (isLocalId(key)) {
            return false;
        }

        //  isReady for normal
        int cdTime;
        if ((cdTime = getCooldownMultiplier(key)) == 0 && normalStartMillis <= curTime) {
            return true;
        }

        if (normalStartMillis + getDurationMillis(key) * cdTime - 200L > curTime && normalStartMillis <= curTime) {
            return true;
        }

        return false;
    }

    /**
     * Keys from 11 up need fadeDone and lower keys need lowIdsEnabled. While the slot is busy, a
     * request is refused if it repeats the playing key or costs more than it: with a playing cost
     * of 2, a cost-3 request is refused and a different cost-2 key is allowed.
     */
    private static boolean canUse(int key) throws Exception {

        if ((key >= 11 && !fadeDone) || (key < 11 && !lowIdsEnabled)) {
            return false;
        }

        int cost = getCost(key);

        if (isLocalId(key) && isRecentlyUsed(defaultScene)
                && (defaultScene == key || lastSpecialCost < cost)) {
            return false;
        }

        if (isLocalId(key)) {
            return true;
        }

        if (isRecentlyUsed(lastNormalKey) && (lastNormalKey == key || lastNormalCost < cost)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when defaultScene is 11 and the state is not 91, -1, 10, 22 or 20. It also
     * returns true when the special slot is busy or a request is pending, and at the same time the
     * state is 4 and not idle, or the state is 6 with menuTimer2 at 61, 16, 63 or 64. Otherwise it
     * returns false.
     */
    private static boolean isBusyWithPrompt() {
        if ((!isRecentlyUsed(defaultScene) && autoScene <= -1
                || (getState() != 4 || isIdleState())
                && (getState() != 6 || (menuTimer2 != 61
                && menuTimer2 != 16
                && menuTimer2 != 63
                && menuTimer2 != 64)))
                && (defaultScene != 11 || getState() == 91
                || getState() == -1
                || getState() == 10 || getState() == 22 || getState() == 20)) {
            return false;
        }

        return true;
    }

    /**
     * Keys of 11 and above always count; lower keys only if listed in packedData.
     */
    private static boolean isLocalId(int key) {
        if (key >= 11) {
            return true;
        }

        for (int i = 0; i < packedData.length; i++) {
            if (packedData[i] == key) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys 3, 8 and 10 vibrate for 200 ms, and only while fireHeld is set.
     */
    private static void vibrateFor(int key) {
        if (((key == 8 || key == 3) || (key == 3 || key == 8)
                || (key == 10 || key == 10) || (key == 10))
                && fireHeld) {
            Display.getDisplay(GloftPZSF.instance).vibrate(200);
        }
    }

    /**
     * Linear scan of key and multiplier pairs; unlisted keys get 1.
     */
    private static int getCooldownMultiplier(int key) {
        for (int i = 0; i < cooldownTable.length; i += 2) {
            if (cooldownTable[i] == key) {
                return cooldownTable[i + 1];
            }
        }

        return 1;
    }

    /**
     * While paused or locked, only the costliest request is remembered in autoScene, and a tie
     * goes to the newer key. Otherwise a request that passes canUse records its start time and
     * cost in slot 0 for normal keys or slot 1 for special keys. It is then queued to SoundManager
     * with its multiplier, 100 and its cost.
     */
    public static void requestAction(int key) {
        if (paused2 || lockCount > 0) {
            // Keep the most costly request until playback resumes
            if (autoScene < 0 || getCost(key) >= getCost(autoScene)) {
                autoScene = key;
            }
            return;

        }


        // Normal keys are dropped entirely while gameState is positive.
        if (isLocalId(key) || gameState <= 0) {
            vibrateFor(key);

            if (key < 0) {
                return;
            }

            // During play, keys of 11 and above are only stored as pending and are not queued
            // here.
            if (key >= 11 && gameState > 0) {
                autoScene = key;
                defaultScene = key;

                return;
            }

            try {

                if (!canUse(key)) {
                    return;
                }

            } catch (Exception e) {

                return;
            }

            int cost = getCost(key);
            int i;
            if (key < 11 && !isLocalId(key)) { // normal

                i = 0;

                lastNormalKey = key;
                lastNormalCost = cost;
                normalStartMillis = System.currentTimeMillis();
            } else { // special

                i = 1;
                // Clearing autoScene marks the pending special request as consumed.
                autoScene = -1;
                defaultScene = key;
                lastSpecialCost = cost;
                specialStartMillis = System.currentTimeMillis();
            }

            try {

                SoundManager.queuePlay(i, key, getCooldownMultiplier(key), 100, cost);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Slot 0 is stopped only while isReady reports more than 200 ms left for the last normal key;
     * slot 1 is always stopped. Zeroing the start time ends the busy state of keys with multiplier
     * below 1, and autoScene is kept while paused so the remembered request survives.
     */
    private static void cancelTimer(int slot) {

        if (slot == 0 && !isReady(lastNormalKey)) {
            return;
        }

        try {
            SoundManager.queueStop(slot);
        } catch (Exception e) {
        }

        if (slot == 1) {
            specialStartMillis = 0L;

            if (!paused2) {
                autoScene = -1;
            }
        } else {
            normalStartMillis = 0L;
        }
    }

    /**
     * The special slot is stopped before the normal one; an exception from the first skips the
     * second.
     */
    private static void cancelAllTimers() {
        try {
            cancelTimer(1);
            cancelTimer(0);
        } catch (Exception e) {
        }
    }

    /**
     * maxFrames is only ever raised here: keyPressed ignores presses while it is positive and
     * updateKeyState counts it down each frame, so limit is the number of frames to block input.
     */
    public static void resetKeyCounters(int limit) {
        if (limit > maxFrames) {
            maxFrames = limit;
        }
        keyPressCount = 0;
        keyReleaseCount = 0;
        heldKeys = 0;
        pressedKeys = 0;
        prevHeld = 0;
        newKeys = 0;
        releasedKeys = 0;
        keyWriteIndex = 0;
        keyCount = 0;
    }

    /**
     * Presses are always counted, even while input is blocked. In clipMode 4 with columnCount 0,
     * keys in the cursorRow mask are ignored, and in multiplayer a press is dropped while any key
     * state is still pending.
     */
    public final void keyPressed(int key) {

        keyPressCount++;
        if (maxFrames > 0) {
            return;
        }


        int mask = keyToMask(key);

        if (clipMode == 4 && columnCount == 0 && (cursorRow & mask) != 0) {
            return;
        }

        if (multiplayer && (releasedKeys != 0
                | heldKeys != 0
                | newKeys != 0
                | prevHeld != 0)) {
            return;
        }

        // newKeys collects presses until updateKeyState folds them into heldKeys on the next
        // frame.
        newKeys |= mask;
        keyQueue[keyWriteIndex] = mask;
        keyWriteIndex = keyWriteIndex + 1 & 31;

        if (keyCount < 32) {
            keyCount++;
        }

    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * When presses outnumber releases by more than one, a release was probably missed, so all key
     * state is cleared instead of being left stuck.
     */
    public final void keyReleased(int key) {

        keyReleaseCount++;
        if (keyPressCount - keyReleaseCount > 1) {
            resetKeyCounters(0);
        }
        releasedKeys |= keyToMask(key);
        holdTicks = 0;
    }

    /**
     * Negative codes other than -11 and -8 are made positive first, so -5 maps like 5 to 16384. The
     * digits 48 to 57 map to bits 0 to 9 (53 gives 32), and unknown codes give 0, which leaves every
     * mask unchanged.
     */
    private static int keyToMask(int key) {
        if (key < 0 && key != -11 && key != -8) {
            key *= -1;
        }
        switch (key) {

            case -11:
                return 4194304;
            case -8:
                return 8388608;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 65536;
            case 7:
                return 32768;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }

    public static final void clearHoldCounts() {
        for (int i = 0; i < 24; i++) {
            holdCounts[i] = 0;
        }
    }

    /**
     * Runs once per frame. Released keys are dropped from the held masks, new presses are added,
     * hold times build up, and pressedKeys becomes the keys held now but not last frame. Pressing
     * key 53 from idle gives pressedKeys = 32 for one frame only, since prevHeld is 32 on the
     * next.
     */
    private static void updateKeyState() {
        if (maxFrames > 0) {
            maxFrames--;
        }

        // XOR with all ones is a bitwise NOT, so this clears every released bit.
        heldKeys &= (releasedKeys ^ 0xFFFFFFFF);
        prevHeld &= (releasedKeys ^ 0xFFFFFFFF);
        heldKeys |= newKeys;

        if (columnCount == 0 && currentAction == -1 && clipMode == 4) {
            for (int i = 0; i < 24; i++) {
                // Hold time builds only for keys outside the cursorRow mask, in steps of
                // frameDelta.
                if (((heldKeys & 1 << i) != 0) && ((cursorRow & 1 << i) == 0)) {
                    holdCounts[i] += frameDelta;
                }
            }
        }


        // A key released and pressed again in the same frame keeps its release bit, so it is
        // dropped on the next frame.
        releasedKeys &= newKeys;


        newKeys = 0;


        pressedKeys = heldKeys & (prevHeld ^ 0xFFFFFFFF);
        prevHeld = heldKeys;


        if (heldKeys != 0) {
            holdTicks++;
        }
    }

    /**
     * Copies the byte ranges of the listed groups into one buffer and rebases their entry offsets
     * to match. The first pass sizes the buffer and the second copies the bytes. Group g owns
     * entries offsetTable[g] to offsetTable[g + 1], read from offsetData as unsigned 16-bit values
     * at entry * 2. Entries of groups that are not listed stay 0.
     */
    private static void unpackSprites(byte[] rawData, byte[] offsetData, int[] groups) {
        int totalSize = 0;

        for (int i = 0; i < groups.length; i++) {

            int group = groups[i];

            // group 28 is never unpacked
            if (group == 28) {
                continue;
            }


            int end = shortAt(offsetData, offsetTable[group + 1] << 1) & 65535;
            int start = shortAt(offsetData, offsetTable[group] << 1) & 65535;
            totalSize += end - start;
        }

        byte[] packed = new byte[totalSize];
        short[] offsets = new short[840];

        int writePos = 0;


        for (int i = 0; i < groups.length; i++) {

            int group = groups[i];

            if (group == 28) {
                continue;
            }


            int start = shortAt(offsetData, offsetTable[group] << 1) & 65535;
            int length = (shortAt(offsetData, offsetTable[group + 1] << 1) & 65535) - start;
            System.arraycopy(rawData, start, packed, writePos, length);

            // The bound is inclusive so the group's end offset is also written, which
            // extractSprite needs to size the group's last entry.
            for (int entry = offsetTable[group]; entry <= offsetTable[group + 1]; entry++) {

                // Rebasing subtracts the group's shift: a group at 1000 copied to position 200
                // turns an entry at 1030 into 230.
                offsets[entry] = ((short) ((shortAt(offsetData, entry << 1) & 65535)
                        - (start - writePos)));
            }

            writePos += length;
        }
        spriteData = packed;
        spriteOffsets = offsets;
    }

    /**
     * The length is the gap to the next offset, so sIndex must belong to a group that
     * unpackSprites copied.
     */
    public static final byte[] extractSprite(int sIndex) {

        int start = spriteOffsets[sIndex] & 0xFFFF;
        int end = spriteOffsets[sIndex + 1] & 0xFFFF;
        byte[] sprite = new byte[end - start];
        System.arraycopy(spriteData, start, sprite, 0, end - start);

        return sprite;
    }

    /**
     * Builds three-digit groups from the right, padding every group but the first with zeros: 1005
     * gives "1,005" and 1234567 gives "1,234,567".
     */
    private static String formatNumber(int i) {

        if (i == 0) {
            return "0";
        }

        final boolean negative;
        if (i < 0) {
            negative = true;
            i *= -1;
        } else {
            negative = false;
        }


        String num = "";

        // Groups of three digits separated by commas
        while (true) {

            int j = i % 1000;

            String displayNum = (j) + num;

            i /= 1000;
            if (i == 0) {
                return (negative ? "-" : "") + displayNum;
            }

            String separator = (j < 10) ? ",00" : ((j < 100) ? ",0" : ",");
            num = separator + displayNum;

        }
    }

    /**
     * Replaces the first "@@" with the formatted number; the template must contain the marker,
     * since no check is made.
     */
    private static String fillNumberTemplate(String s, int i) {
        int j = s.indexOf("@@");

        return s.substring(0, j) + formatNumber(i) + s.substring(j + 2, s.length());
    }

    /**
     * A template without "@@" is returned unchanged; otherwise only the first marker is replaced.
     */
    private static String fillStringTemplate(String s, String s1) {
        int i = s.indexOf("@@");

        if (i < 0) {
            return s;
        }

        return s.substring(0, i) + s1 + s.substring(i + 2, s.length());
    }
}
