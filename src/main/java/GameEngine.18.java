/*
 * A Canvas that runs the game's frame loop on its own thread. It also turns key events into bit
 * masks and a small queue, decides when sounds start and stop from their play time, cuts byte
 * slices out of a packed resource blob, and cross-fades two small card images pixel by pixel.
 * Nearly all state is static and shared by the key callbacks, the sound helpers and the loop.
 * showNotify2 must run first: it creates the back buffer, seeds random and starts run.
 * unpackResources must rebuild resourceData and resourceIndex before loadFrameData reads from
 * them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine
extends Canvas
implements Runnable {
    // pairs of (sound id, repeat count)
    private static byte[] soundRepeats;
    /**
     * Sound effect ids that cancelpending stops at once, without checking how much of their play
     * time is left.
     */
    private static byte[] stoppableSounds;
    private static int[][] tileMap;
    static Screen[] widgets;
    private static Screen currentScreen;
    private static boolean soundSuspended;
    private static int soundDelay;
    private static int musicDelay;
    static Graphics clipGraphics;
    private static boolean vibrationEnabled;
    private static int storedX;
    private static int storedY;
    private static int storedMode;
    private static long storedTime;
    private static Entity selectedEntity;
    private static int activeCount;
    static int gameTick;
    private static short[] entryOffsets;
    private static byte[] rawData;
    private static int[] cooldowns;
    private static Entity[] entities;
    private static int[] workValues;
    static int levelIndex;
    private static byte[][] byteRows;
    static int[][] animSequences;
    public static int viewX;
    public static int viewY;
    static int inputCounter;
    private static boolean skipSpecialEntry;
    static boolean singleKeyMode;
    private static byte[] bufferB;
    private static int[] commandCodes;
    /**
     * Entry 101 is 0 while a card fade is running and 1 once fadeCardImages has finished it.
     */
    private static int[] stateFlags;
    private static boolean bufferReady;
    private static Graphics fadeSourceA;
    private static Graphics fadeSourceB;
    /**
     * Percent of fadeSourceB blended over fadeSourceA, from 0 to 100, raised by 2 on each
     * fadeCardImages call that blends.
     */
    private static int fadeProgress;
    private static int leftCard;
    private static int rightCard;
    private static int rightCardFrame;
    private static boolean sfxEnabled;
    private static boolean musicEnabled;
    /**
     * Latest sound request held back while sound is suspended or delayed; -1 means nothing is
     * waiting.
     */
    private static int pendingSound;
    private static int currentSound;
    private static int currentMusic;
    private static int soundStarted;
    /**
     * Time in milliseconds when currentSound was started; cancelpending sets it to 0 after a stop,
     * and delayPassed then reports the sound as finished.
     */
    private static long lastTime;
    /**
     * While above zero, keyPressed ignores every key; resetInput only ever raises it.
     */
    private static int sustain;
    private static int keysHeld;
    private static int keysDown;
    private static int keysRepeat;
    private static int repeatTicks;
    private static int keysPressedNow;
    private static int keysReleasedNow;
    private static int blockedKeys;
    static int[] hitCounts;
    /**
     * Ring buffer of 32 key bits; keyQueueTail wraps with & 0x1F, so the oldest entry is
     * overwritten when the buffer is full.
     */
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueCount;
    /**
     * Entries idx and idx + 1 give the first and last index entry of resource group idx.
     */
    private static int[] resourceOffsets;
    private static byte[] resourceData;
    /**
     * Entry i is the start offset of slice i in resourceData and entry i + 1 is its end.
     */
    private static short[] resourceIndex;
    private static Graphics graphics = null;
    static int currentView;
    private static Display display;
    private static boolean inPaint;
    private static MIDlet midlet;
    /**
     * Target frame time used by run; a frame that takes longer still sleeps 1 ms.
     */
    private static int frameDelayMs = 71;
    private long lastFrameTime;
    private Image backBuffer = null;
    private Graphics backBufferGraphics = null;
    private static Random random;
    private static byte[][] levelData;

    // Builds the two card images that fadeCardImages cross-fades
    private static void sendAction(int leftId, int leftExtra, int rightId, int rightExtra) {
        loadLevel("/5");
        // Slot 140 is drawn onto fadeSourceA and slots leftId and rightId onto fadeSourceB, so all
        // three are emptied and reset before loadSprite loads them.
        widgets[140] =
                null;
        widgets[leftId] =
                null;
        widgets[rightId] =
                null;
        commandCodes[140] =
                268435455;
        commandCodes[leftId] =
                268435455;
        commandCodes[rightId] =
                268435455;
        loadSprite(140, 12);
        // The sprite number is the id minus 128, so card ids are expected from 128 up; for example
        // 130 loads 2.
        loadSprite(leftId, leftId - 128);
        loadSprite(rightId, rightId - 128);
        releaseResources();
        fadeProgress =
                0;
        // 52 by 66 matches the screen area at (94, 121) that fadeCardImages blends into.
        fadeSourceA =
                Image.createImage(52, 66).getGraphics();
        Screen.setTarget(fadeSourceA);
        fadeSourceA.setColor(0);
        fadeSourceA.fillRect(0, 0, 52, 66);
        drawSprite(140, 0, 0, 65, 0);
        fadeSourceA.setColor(0xffffff);
        // The outline is 51 by 65 because drawRect covers one extra pixel in each direction, which
        // makes the border fill the 52 by 66 image exactly.
        fadeSourceA.drawRect(0, 0, 51, 65);
        fadeSourceB =
                Image.createImage(52, 66).getGraphics();
        Screen.setTarget(fadeSourceB);
        drawSprite(leftId, 0, 26, 33, 0);
        // When leftId is 130, the right card is shifted 10 pixels left; fadeCardImages applies the
        // same shift when it redraws the final cards.
        drawSprite(rightId, 1, leftId == 130 ? -10 : 0, 66, 0);
        fadeSourceB.setColor(0xffffff);
        fadeSourceB.drawRect(0, 0, 51, 65);
        // Drawing goes back to the main graphics once both source images are built.
        Screen.setTarget(graphics);
        // Marks the fade as running; fadeCardImages sets this back to 1 once the blend is done.
        stateFlags[101] =
                0;
        leftCard =
                leftId;
        rightCard =
                rightId;
        rightCardFrame =
                1;
    }

    private static void fadeCardImages() {
        // Both graphics get the full 240 by 320 clip back, because the end of this method narrows
        // it.
        graphics.setClip(0, 0, 240, 320);
        clipGraphics.setClip(0, 0, 240, 320);
        // Each call blends one step, so the fade runs over successive calls rather than in a
        // single loop.
        if (fadeProgress < 100 && fadeSourceA != null) {
            int[] abuff = new int[66];
            int[] bbuff = new int[66];
            int[] resultBuff = new int[66];
            // Works one row at a time, so the buffers hold a single 52-pixel row from each image.
            for (int y = 0; y < 66; ++y) {
                DirectGraphics pbuffer = DirectUtils.getDirectGraphics(fadeSourceA);
                pbuffer.getPixels(abuff, 0, 52, 0, y, 52, 1, 8888);
                DirectUtils.getDirectGraphics(fadeSourceB).getPixels(bbuff, 0, 52, 0, y, 52, 1, 8888);
                for (int x = 0; x < 52; ++x) {
                    int pixel = abuff[x];
                    int ar = (pixel & 0xFF0000) >> 16;
                    int ag = (pixel & 0xFF00) >> 8;
                    int ab = pixel & 0xFF;
                    pixel =
                            bbuff[x];
                    int br = (pixel & 0xFF0000) >> 16;
                    int bg = (pixel & 0xFF00) >> 8;
                    int bb = pixel & 0xFF;
                    // Linear blend with integer division; for example, at fadeProgress 50 with ar
                    // 200 and br 100, the result is 100 * 50 / 100 + 200 * 50 / 100 = 150.
                    int res_r = br * fadeProgress / 100 + ar * (100 - fadeProgress) / 100;
                    int res_g = bg * fadeProgress / 100 + ag * (100 - fadeProgress) / 100;
                    int res_b = bb * fadeProgress / 100 + ab * (100 - fadeProgress) / 100;
                    // Alpha is left at zero, and drawPixels is called with transparency off.
                    resultBuff[x] =
                            res_b | res_g << 8 | res_r << 16;
                }
                // The row lands at x 94, so the 52-pixel card is centred on x 120 of the 240-wide
                // screen.
                DirectUtils.getDirectGraphics(graphics).drawPixels(resultBuff, false, 0, 52, 94, 121 + y, 52, 1, 0, 8888);
            }
            // Stepping by 2 from 0 reaches exactly 100 after 50 calls, which the == 100 test below
            // depends on.
            fadeProgress +=
                    2;
        } else if (fadeSourceA != null) {
            // Runs on the first call after the fade completes: it flags completion and drops both
            // images, and later frames draw the cards straight from their sprites.
            stateFlags[101] =
                    1;
            fadeSourceB =
                    null;
            fadeSourceA =
                    null;
        }
        // Also true on the call that stepped from 98 to 100, so the final cards are drawn over the
        // last blended frame at once.
        if (fadeProgress == 100) {
            graphics.setClip(94, 121, 52, 66);
            clipGraphics.setClip(94, 121, 52, 66);
            // 120, 154 is the centre of the 52 by 66 area at 94, 121.
            drawSprite(leftCard, 0, 120, 154, 0);
            drawSprite(rightCard, rightCardFrame, 94 + (leftCard == 130 ? -10 : 0), 187, 0);
            graphics.setColor(0xffffff);
            graphics.drawRect(94, 121, 51, 65);
            graphics.setClip(0, 0, 240, 320);
            clipGraphics.setClip(0, 0, 240, 320);
        }
    }

    private static void sendMusic(int actionCode) {
        // Entry 852 is skipped while skipSpecialEntry is set: bufferB is cleared and bufferReady
        // keeps its old value.
        if (actionCode == 852 && GameEngine.skipSpecialEntry) {
            GameEngine.bufferB =
                    null;
            return;
        }
        GameEngine.bufferB =
                GameEngine.loadFrameData(actionCode);
        GameEngine.bufferReady =
                true;
    }

    // Play time in milliseconds of one pass of a sound
    private static int indexBasedDelay(int soundId) {
        // Ids 11 and up, which actcallback treats as music, have much longer play times than the
        // effects below 11.
        switch (soundId) {
            case 0: {
                return 442;
            }
            case 1: {
                return 2020;
            }
            case 2: {
                return 884;
            }
            case 3: {
                return 379;
            }
            case 4: {
                return 1200;
            }
            case 5: {
                return 2020;
            }
            case 6: {
                return 2020;
            }
            case 7: {
                return 2146;
            }
            case 8: {
                return 1326;
            }
            case 9: {
                return 1136;
            }
            case 10: {
                return 947;
            }
            case 11: {
                return 36101;
            }
            case 12: {
                return 2400;
            }
            case 13: {
                return 5416;
            }
            case 14: {
                return 17454;
            }
            case 15: {
                return 38019;
            }
            case 16: {
                return 45545;
            }
            case 17: {
                return 49655;
            }
        }
        // Ids not listed are given one second.
        return 1000;
    }

    // True while the given sound is still within its play time
    private static boolean delayPassed(int soundId) {
        // A negative id means nothing has been started, so nothing counts as playing.
        if (soundId < 0) {
            return false;
        }
        long ctime = System.currentTimeMillis();
        int n = repcount(soundId);
        // A repeat count below 1 makes the sound count as playing for as long as lastTime is set.
        if (n < 1 && GameEngine.lastTime != 0L) {
            return true;
        }
        // Play time is delay times repeat count; for id 3 with count 1 and lastTime 1000, the
        // sound is still playing at 1300 because 1000 > 921, but not at 1400 because 1000 <= 1021.
        // A lastTime in the future, as after a clock change, also counts as finished.
        if (GameEngine.lastTime <= ctime - (long)(GameEngine.indexBasedDelay(soundId) * n) || GameEngine.lastTime > ctime) {
            return false;
        }
        return true;
    }

    private static int repcount(int soundId) {
        // Scans the id positions of the pairs only, stepping by 2.
        for (int i = 0; i < GameEngine.soundRepeats.length; i += 2) {
            if (GameEngine.soundRepeats[i] != soundId) continue;
            return GameEngine.soundRepeats[i + 1];
        }
        // Sounds without an entry play once.
        return 1;
    }

    static void actcallback(int sound) {
        if (GameEngine.soundSuspended || GameEngine.soundDelay > 0) {
            // Only the latest request is kept; an earlier one is overwritten.
            GameEngine.pendingSound =
                    sound;
            return;
        }
        int msg = sound;
        if (msg == 8 || msg == 3 || msg == 3 || msg == 8 || msg == 10 || msg == 10 || msg == 10)
        {
            // Vibration runs before the negative-id check and does not depend on whether the sound
            // itself plays.
            if (vibrationEnabled) Display.getDisplay(GloftPZSF.instance).vibrate(200);
        }
        if (sound < 0) {
            return;
        }
        // music is only queued while it is held back
        if (sound >= 11 && GameEngine.musicDelay > 0) {
            GameEngine.pendingSound =
                    sound;
            GameEngine.currentMusic =
                    sound;
            return;
        }
        boolean playic = true;
        try {
            int w = sound;
            // Ids below 11 follow the effects setting and the rest follow the music setting.
            boolean enabled = w < 11 ? GameEngine.sfxEnabled : GameEngine.musicEnabled;
            // The request is dropped when its kind is disabled, or when the current sound is still
            // within its play time and either is this same sound or soundStarted is below 1.
            if (!enabled || GameEngine.delayPassed(GameEngine.currentSound) && (GameEngine.currentSound == w || GameEngine.soundStarted < 1)) {
                playic =
                        false;
            }
        }
        catch (Exception exception) {
            return;
        }
        if (!playic) {
            return;
        }
        if (sound >= 11) {
            // Starting music clears any queued request.
            GameEngine.pendingSound =
                    -1;
            GameEngine.currentMusic =
                    sound;
        }
        GameEngine.currentSound =
                sound;
        // soundStarted and lastTime are recorded before playSound, so they are already set even if
        // playSound throws.
        GameEngine.soundStarted =
                1;
        GameEngine.lastTime =
                System.currentTimeMillis();
        try {
            // Every sound goes to channel 0, using the repeat count from soundRepeats.
            SoundManager.playSound(0, sound, GameEngine.repcount(sound), 100, 1);
        }
        catch (Exception exception) {
        }
    }

    private static void cancelpending() {
        try {
            boolean stop;
            int sound;
            if ((sound = GameEngine.currentSound) >= 0) {
                long ctime = System.currentTimeMillis();
                boolean immediate;
                // Music and listed effects stop at once; any other effect is checked against its
                // remaining play time.
                if (sound < 11) {
                    immediate = false;
                    for (int i = 0; i < GameEngine.stoppableSounds.length; i++) {
                        if (GameEngine.stoppableSounds[i] == sound) {
                            immediate = true;
                            break;
                        }
                    }
                } else {
                    immediate = true;
                }
                if (immediate) {
                    stop =
                            true;
                } else {
                    int n = GameEngine.repcount(sound);
                    // A repeat count of 0 stops the sound whenever lastTime is not in the future.
                    if (n == 0 && GameEngine.lastTime <= ctime) {
                        stop =
                                true;
                    } else if (GameEngine.lastTime + (long)(GameEngine.indexBasedDelay(sound) * n) - 200L > ctime && GameEngine.lastTime <= ctime) {
                        stop =
                                true;
                    } else {
                        stop =
                                false;
                    }
                }
            } else {
                stop =
                        false;
            }
            if (stop) {
                try {
                    SoundManager.stopChannel(0);
                }
                catch (Exception exception) {}
                // While sound is suspended, a queued request is kept for later.
                if (!GameEngine.soundSuspended) {
                    GameEngine.pendingSound =
                            -1;
                }
                // Zeroing lastTime makes delayPassed report the sound as finished.
                GameEngine.lastTime =
                        0L;
            }
        }
        catch (Exception exception) {
        }
    }

    static void resetInput(int keysSustain) {
        // sustain only grows here, so when two blocks overlap the longer one wins.
        if (keysSustain > GameEngine.sustain) {
            GameEngine.sustain =
                    keysSustain;
        }
        keysHeld =
                0;
        keysDown =
                0;
        keysRepeat =
                0;
        keysPressedNow =
                0;
        keysReleasedNow =
                0;
        keyQueueTail =
                0;
        keyQueueCount =
                0;
    }

    protected final void keyPressed(int keyCode) {
        if (GameEngine.sustain > 0) {
            return;
        }
        int framework = 0;
        framework = GameEngine.mapKeyCode(keyCode);
        // In view 4, while inputCounter is 0, keys in blockedKeys are dropped.
        if (currentView == 4 && inputCounter == 0 && (GameEngine.blockedKeys & framework) != 0) {
            return;
        }
        // In single-key mode, a new press is ignored while any key bit from an earlier event is
        // still set.
        if (GameEngine.singleKeyMode && (keysReleasedNow != 0 || keysHeld != 0 || keysPressedNow != 0 || keysRepeat != 0)) {
            return;
        }
        GameEngine.keysPressedNow |=
                framework;
        // The key is stored at the tail before it advances; once 32 keys are queued, the count
        // stays at 32 and new keys overwrite the oldest.
        GameEngine.keyQueue[GameEngine.keyQueueTail] = framework;
        GameEngine.keyQueueTail =
                GameEngine.keyQueueTail + 1 & 0x1F;
        if (GameEngine.keyQueueCount < 32) {
            GameEngine.keyQueueCount++;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        GameEngine.keysReleasedNow |=
                GameEngine.mapKeyCode(keyCode);
        // A release restarts the repeat timing.
        GameEngine.repeatTicks =
                0;
    }

    // Maps a key code to its key bit
    private static int mapKeyCode(int keyCode) {
        // Negative codes other than -11 and -8 are mapped as their absolute value; for example, -1
        // and 1 both give 1024.
        if (keyCode < 0 && keyCode != -11 && keyCode != -8) {
            keyCode =
                    -keyCode;
        }
        switch (keyCode) {
            // Codes 48 to 57 give bits 1 to 512 in order.
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            case 1: {
                return 1024;
            }
            case 2: {
                return 2048;
            }
            case 5: {
                return 16384;
            }
            case 6: {
                return 65536;
            }
            case 10: {
                return 1048576;
            }
            case 4: {
                return 8192;
            }
            case 3: {
                return 4096;
            }
            case 7: {
                return 32768;
            }
            case 255: {
                return 131072;
            }
            case 11: {
                return 2097152;
            }
            case -11: {
                return 4194304;
            }
            case -8: {
                return 8388608;
            }
        }
        // Unlisted codes give 0, so they set no key bit.
        return 0;
    }

    public static final void clearHitCounts() {
        // Clears only the first 24 entries.
        for (int i = 0; i < 24; ++i) {
            hitCounts[i] = 0;
        }
    }

    // Keeps only the listed resource groups and rebuilds the offset table for them
    private static void unpackResources(byte[] packedData, byte[] indexData, int[] indices) {
        // The first pass adds up the byte length of every listed group, so the result array can be
        // allocated once; group 28 is skipped in both passes.
        int totalSize = 0;
        int i = 0;
        while (i < indices.length) {
            int idx = indices[i];
            if (idx != 28) {
                // The index stores two bytes per entry, hence the shift; offsets are read
                // unsigned, so they run from 0 to 65535.
                int start = GameEngine.readShortAt(indexData, GameEngine.resourceOffsets[idx] << 1) & 0xFFFF;
                int end = GameEngine.readShortAt(indexData, GameEngine.resourceOffsets[idx + 1] << 1) & 0xFFFF;
                totalSize += end - start;
            }
            ++i;
        }
        byte[] result = new byte[totalSize];
        // Entries of groups that are not listed stay 0.
        short[] newIndices = new short[883];
        int pos = 0;
        i = 0;
        while (i < indices.length) {
            int idx = indices[i];
            if (idx != 28) {
                int srcStart = GameEngine.readShortAt(indexData, GameEngine.resourceOffsets[idx] << 1) & 0xFFFF;
                int srcEnd = GameEngine.readShortAt(indexData, GameEngine.resourceOffsets[idx + 1] << 1) & 0xFFFF;
                int len = srcEnd - srcStart;
                System.arraycopy(packedData, srcStart, result, pos, len);
                int j = GameEngine.resourceOffsets[idx];
                while (j <= GameEngine.resourceOffsets[idx + 1]) {
                    // Rebases each entry to the group's new position. For example, a group stored
                    // at 500 to 800 and copied to pos 0 has every entry lowered by 500, so 650
                    // becomes 150.
                    newIndices[j] = (short)((GameEngine.readShortAt(indexData, j << 1) & 0xFFFF) - (srcStart - pos));
                    ++j;
                }
                pos += len;
            }
            ++i;
        }
        GameEngine.resourceData = result;
        resourceIndex = newIndices;
    }

    static final byte[] loadFrameData(int index) {
        // The slice runs from entry index up to the start of entry index + 1; entries 150 and 190,
        // for example, give a 40-byte copy.
        int s = resourceIndex[index] & 0xFFFF;
        int e = resourceIndex[index + 1] & 0xFFFF;
        byte[] buf = new byte[e - s];
        System.arraycopy(resourceData, s, buf, 0, e - s);
        return buf;
    }

    // Formats a number with comma thousands separators
    private static String formatNumber(int val) {
        String pref = "";
        if (val == 0) {
            return "0";
        }
        if (val < 0) {
            pref = "-";
            val = -val;
        }
        String s = "";
        while (true) {
            // Builds the string from the lowest three digits upward. For example, 1234005 gives
            // "5", then ",005", then "234,005", and finally "1,234,005".
            int group = val % 1000;
            s = group + s;
            if ((val = val / 1000) == 0) {
                s = pref + s;
                return s;
            }
            // Inner groups are padded with zeros to three digits, so 5 becomes ",005".
            s = (group < 10 ? ",00" : (group < 100 ? ",0" : ",")) + s;
        }
    }

    private static String insNum(String src, int n) {
        // Replaces only the first "@@" with the formatted number.
        int index = src.indexOf("@@");
        return src.substring(0, index) + GameEngine.formatNumber(n) + src.substring(index + 2, src.length());
    }

    private static String insStr(String src, String txt) {
        int i_n = src.indexOf("@@");
        // When the text has no "@@", it is returned unchanged.
        if (i_n < 0) {
            return src;
        }
        return src.substring(0, i_n) + txt + src.substring(i_n + 2, src.length());
    }

    protected final void showNotify2() {
        // Does nothing while the loop is already running, because currentView is 0 or above then.
        if (currentView >= 0) {
            return;
        }
        // The back buffer is sized to the canvas as it is when shown; sizeChanged does not resize
        // it.
        this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        this.backBufferGraphics = this.backBuffer.getGraphics();
        long time = System.currentTimeMillis();
        if (GameEngine.random == null) {
            GameEngine.random =
                    new Random(time);
        } else {
            GameEngine.random.setSeed(time);
        }
        // currentView must be set to 0 or above before the thread starts, or run leaves its loop
        // at once.
        GameEngine.currentView =
                0;
        new Thread(this).start();
    }

    public final void sizeChanged(int w, int h) {
    }

    private void showOnDisplay() {
        if (GameEngine.display == null) {
            return;
        }
        GameEngine.display.setCurrent(this);
    }

    protected final void hideNotify2() {
        // A negative view ends the loop in run, and run then destroys the MIDlet.
        GameEngine.currentView =
                -1;
    }

    @Override
    public final void run() {
        try {
            this.showOnDisplay();
            GameEngine.inPaint =
                    false;
            while (GameEngine.currentView >= 0) {
                this.repaint();
                this.serviceRepaints();
                // Taking the minimum guards against the clock going backwards; on the first frame
                // lastFrameTime is 0, so that sleep is 1 ms.
                this.lastFrameTime =
                        Math.min(this.lastFrameTime, System.currentTimeMillis());
                try {
                    // Sleeps for whatever remains of frameDelayMs; a 30 ms frame sleeps 41 ms, and
                    // a 100 ms frame sleeps 1 ms.
                    Thread.sleep(Math.max((long)1, (long)frameDelayMs - (System.currentTimeMillis() - this.lastFrameTime)));
                }
                catch (Exception exception) {}
                this.lastFrameTime =
                        System.currentTimeMillis();
            }
        }
        catch (Exception exception) {
            // Any failure in the loop ends it the same way hideNotify2 does.
            GameEngine.currentView = -1;
        }
        // Every exit from the loop leads here, so leaving it always frees the buffers and ends the
        // MIDlet.
        this.backBuffer =
                null;
        this.backBufferGraphics =
                null;
        levelData = null;
        System.gc();
        midlet.notifyDestroyed();
    }
}
