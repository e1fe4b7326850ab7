/*
 * Runs a full-screen MIDP game loop on its own thread, drawing frames at a fixed pace until
 * `clipMode` goes negative. It also holds the static helpers that the frame code shares. These are
 * fixed-point trigonometry built from tables loaded out of packed resources, integer segment
 * intersection that reports a hit point through `hitX`/`hitY`, and seeded random numbers. A single
 * forward-only resource stream is shared by the record reader. `streamPos`, `segmentIndex` and
 * `blockOffsets` must stay in step with that stream, so every read goes through helpers that
 * advance `streamPos`. Small byte blobs are persisted in record stores, one record per store.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCore extends Canvas implements Runnable
{
    public static final byte[] sharedBytes;
    /**
     * The numbered counters, flags and arrays that follow are shared state for the frame code;
     * none of the methods below read or write them.
     */
    public static int mainState;
    public static int primaryIndex;
    public static int secondaryIndex;
    public static Entity activeEntity;
    public static int offsetX;
    public static int offsetY;
    public static boolean firstFlag;
    public static boolean secondFlag;
    public static boolean thirdFlag;
    public static boolean fourthFlag;
    public static int[] workInts;
    public static final int[] fixedInts;
    public static short[] firstShorts;
    public static short[] secondShorts;
    public static short[] thirdShorts;
    public static int[] extraInts;
    public static Entity[] entities;
    public static int[] entityFirstValues;
    public static int[] entitySecondValues;
    public static Entity primaryEntity;
    public static Entity secondaryEntity;
    public static int firstCounter;
    public static int secondCounter;
    public static int thirdCounter;
    public static int fourthCounter;
    public static int fifthCounter;
    public static int sixthCounter;
    public static int seventhCounter;
    public static int eighthCounter;
    public static int ninthCounter;
    public static Graphics screenGraphics = null;
    /**
     * The run loop keeps going while this is zero or positive; `stop()` and any exception during a
     * frame set it to -1, which ends the loop and destroys the MIDlet.
     */
    public static int clipMode;
    public static MIDlet midlet;
    /**
     * Target length of one loop iteration in milliseconds; the sleep in `run()` uses only whatever
     * part of this budget the frame did not already spend.
     */
    private static int frameDelayMs = 71;

    public final void sizeChanged(int var1, int var2)
    {
    }
    
    /**
     * Makes this canvas the current displayable only when it is not already, then switches to
     * full-screen mode.
     */
    private void enterFullScreen()
    {
        if (display.getCurrent() != GameCore.this)
        {
            display.setCurrent (GameCore.this);
        }
        
        setFullScreenMode (true);
    }
    
    /**
     * Both tables are rebuilt first, so any earlier mappings are dropped. `cacheTable` maps
     * `Canvas` key codes, plus two raw codes, to internal action codes. `altKeyMap` is filled with
     * a second set of numeric pairs.
     */
    private static void initKeyMaps()
    {
        initHashtables();
        cacheTable.put (new Integer (Canvas.KEY_NUM0), new Integer (6));
        cacheTable.put (new Integer (Canvas.KEY_NUM1), new Integer (7));
        cacheTable.put (new Integer (Canvas.KEY_NUM2), new Integer (1));
        cacheTable.put (new Integer (Canvas.KEY_NUM3), new Integer (9));
        cacheTable.put (new Integer (Canvas.KEY_NUM4), new Integer (3));
        cacheTable.put (new Integer (Canvas.KEY_NUM5), new Integer (5));
        cacheTable.put (new Integer (Canvas.KEY_NUM6), new Integer (4));
        cacheTable.put (new Integer (Canvas.KEY_NUM7), new Integer (13));
        cacheTable.put (new Integer (Canvas.KEY_NUM8), new Integer (2));
        cacheTable.put (new Integer (Canvas.KEY_NUM9), new Integer (15));
        cacheTable.put (new Integer (Canvas.KEY_POUND), new Integer (17));
        cacheTable.put (new Integer (Canvas.KEY_STAR), new Integer (16));
        cacheTable.put (new Integer (4227072), new Integer (18));
        cacheTable.put (new Integer (8454144), new Integer (19));
        altKeyMap.put (new Integer (16416), new Integer (5));
        altKeyMap.put (new Integer (1028), new Integer (1));
        altKeyMap.put (new Integer (2304), new Integer (2));
        altKeyMap.put (new Integer (4112), new Integer (3));
        altKeyMap.put (new Integer (8256), new Integer (4));
    }
    
    /**
     * Only flags the end; the loop in `run()` notices it on its next check, releases images and
     * notifies the MIDlet that it is destroyed.
     */
    public static void stop()
    {
        clipMode = -1;
    }
    
    /**
     * Wall-clock time at the end of the previous sleep, used to measure how much of the frame
     * budget the frame itself took.
     */
    private long lastFrameTime2;
    /**
     * Guards `renderFrame` against re-entry while a frame is being built; `run()` clears it at
     * start so a leftover true value cannot block every frame.
     */
    private static boolean initialized = false;
    
    /**
     * Each iteration repaints and waits for the paint to finish (skipped while paused), then
     * sleeps for the rest of the frame budget. The thread ends by releasing images and notifying
     * the MIDlet that it is destroyed.
     */
    public final void run()
    {
        try
        {
            enterFullScreen();
            initialized = false;
            
            while (clipMode >= 0)
            {
                if (!paused)
                {
                    repaint();
                    serviceRepaints();
                }
                
                // Clamping to the current time keeps the elapsed value from going negative if the
                // stored time is ahead of the clock; on the first pass the stored 0 makes the
                // elapsed time huge, so the sleep falls to the 1 ms floor.
                lastFrameTime2 = Math.min (lastFrameTime2, System.currentTimeMillis());
                
                try
                {
                    // sleep for the rest of the frame
                    Thread.sleep (Math.max (1L, frameDelayMs - (System.currentTimeMillis() - lastFrameTime2)));
                }
                catch (Exception e)
                {
                }
                
                // Taken after the sleep, so the next measurement covers only the repaint work of
                // the coming iteration.
                lastFrameTime2 = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
            clipMode = -1;
        }
        
        releaseImages();
        midlet.notifyDestroyed();
    }
    
    public final void paint (Graphics gr)
    {
        renderFrame (gr);
    }
    
    /**
     * Does nothing unless paused; otherwise reclaims the display, requests a paint and clears the
     * spawn and pending counters.
     */
    public final void resume()
    {
        if (paused)
        {
            paused = false;
            enterFullScreen();
            repaint();
            resetCounters2();
        }
    }
    
    /**
     * Advances the frame clock and runs one game update with the given `Graphics`. Any exception
     * stops the game by setting `clipMode` to -1 rather than escaping from `paint`.
     */
    private void renderFrame (Graphics gr)
    {
        // Skips drawing while paused, and also when called again while a frame is still being
        // built.
        if (paused || initialized)
        {
            return;
        }
        
        initialized = true;
        
        resetFrameTimers();

        currentTimeMs = System.currentTimeMillis();
        // On the first frame `prevFrameTime` is 0, so this difference is the full clock value and
        // gets clamped below.
        deltaMs = (int) (currentTimeMs - prevFrameTime);
        
        // Caps one step at a second, so after a long stall the update sees at most 1000 ms; a gap
        // of 5000 ms becomes 1000.
        if (deltaMs > 1000)
        {
            deltaMs = 1000;
        }
        
        prevFrameTime = currentTimeMs;
        elapsedMs += deltaMs;
        frameCount++;

        try
        {
            // The update code draws through this shared field rather than receiving `Graphics` as
            // a parameter, so it is set before the call.
            screenGraphics = gr;
            updateFrame2();
        }
        catch (Exception e)
        {
            clipMode = -1;
        }

        initialized = false;
    }
    
    private static void resetFrameTimers()
    {
        pendingA = 0;
        pendingB = 0;
    }
    
    private static void initHashtables()
    {
        altKeyMap = new Hashtable();
        cacheTable = new Hashtable();
    }
    
    /**
     * Like `resetFrameTimers` but also clears `spawnCount`; used when resuming from pause.
     */
    private static void resetCounters2()
    {
        spawnCount = 0;
        pendingA = 0;
        pendingB = 0;
    }
    
    /**
     * Holds `quarterTurn + 1` entries, the sine of each angle step from 0 up to a quarter turn,
     * which `sin` mirrors to cover the other quadrants.
     */
    private static int[] sinTable;
    /**
     * Lookup used by `logScale`; its indexes run from 0 to 255.
     */
    private static int[] expTable;
    /**
     * Built lazily by `atan2`, one entry per ratio step from 0 to `angleSteps`.
     */
    private static int[] atanTable;
    public static final int angleUnits;
    public static final int quarterTurn;
    public static final int halfTurn;
    public static final int threeQuarterTurn;
    public static final int fullTurn;
    
    /**
     * Opens the packed resource and reads the sine and exp tables from the given records; a
     * negative record number clears that table instead. The stream is closed afterwards, so the
     * next read has to reopen it.
     */
    private static void loadTables (String file, int sinRecord, int expRecord) throws Exception
    {
        loadResource (file);
        
        if (sinRecord >= 0)
        {
            sinTable = (int[]) readObject (sinRecord);
        }
        else
        {
            sinTable = null;
        }
        
        if (expRecord >= 0)
        {
            expTable = (int[]) readObject (expRecord);
        }
        else
        {
            expTable = null;
        }

        closeStream();
    }
    
    /**
     * Uses the identity cos(a) = sin(quarter turn - a), so it relies on `sin` handling negative
     * and wrapped angles.
     */
    public static int cos (int angle)
    {
        return sin (quarterTurn - angle);
    }
    
    /**
     * Returns cos scaled by 8 fractional bits divided by sin. When sin is zero it returns
     * `Integer.MAX_VALUE`, so the comparisons in `findAngleBand` still order that case.
     */
    private static int cotangent (int angle)
    {
        final int sin = sin (angle);
        
        if (sin == 0)
        {
            return Integer.MAX_VALUE;
        }
        else
        {
            return toFixed (cos (angle)) / sin;
        }
    }
    
    /**
     * Linear scan for the angle step `i` in [start, end) whose cotangent interval [cot(i),
     * cot(i+1)) contains `val`. If none matches, it falls back to the quarter-turn boundary when
     * either bound is a quarter turn, else to three quarters, else to 0.
     */
    private static int findAngleBand (int start, int end, int val)
    {
        for (int i = start; i < end; i++)
        {
            if ((cotangent (i) <= val) && (val < cotangent (i + 1)))
            {
                return i;
            }
        }
        
        if ((start != quarterTurn) && (end != quarterTurn))
        {
            if ((start == threeQuarterTurn) || (end == threeQuarterTurn))
            {
                return threeQuarterTurn;
            }
            
            return 0;
        }
        
        return quarterTurn;
    }
    
    /**
     * Picks the quadrant from the signs of `a` and `b` and searches only that quadrant, using the
     * ratio `b * angleSteps / a`. Axis cases return fixed angles, and `a == b == 0` gives 0.
     */
    private static int arcAngle (int a, int b)
    {
        if (a > 0)
        {
            if (b > 0)
            {
                return findAngleBand (0, quarterTurn, (b * angleSteps) / a);
            }
            else if (b == 0)
            {
                return 0;
            }
            else
            {
                return findAngleBand (threeQuarterTurn, fullTurn, (b * angleSteps) / a);
            }
        }
        else if (a == 0)
        {
            if (b > 0)
            {
                return quarterTurn;
            }
            else if (b == 0)
            {
                return 0;
            }
            else
            {
                return threeQuarterTurn;
            }
        }
        else
        {
            if (b > 0)
            {
                return findAngleBand (quarterTurn, halfTurn, (b * angleSteps) / a);
            }
            else if (b == 0)
            {
                return halfTurn;
            }
            else
            {
                return findAngleBand (halfTurn, threeQuarterTurn, (b * angleSteps) / a);
            }
        }
    }
    
    /**
     * Angle of the vector (x, y) in angle units. The direction is folded into the first octant, so
     * the smaller component divided by the larger always gives a table index from 0 to
     * `angleSteps`. The result is then mirrored back, for example x=10, y=5 reads
     * `atanTable[angleSteps/2]`.
     */
    private static int atan2 (int x, int y)
    {
        if (atanTable == null)
        {
            // Built on first call; each entry is `arcAngle(angleSteps, i)`, the angle whose slope
            // is i/angleSteps, so later calls need only one table read.
            atanTable = new int[angleSteps + (1)];
            
            for (int i = 0; i < (angleSteps + (1)); i++)
            {
                atanTable[i] = arcAngle (angleSteps, i);
            }
        }
        
        if (x == 0)
        {
            if (y > 0)
            {
                return quarterTurn;
            }
            else if (y == 0)
            {
                return 0;
            }
            else
            {
                return threeQuarterTurn;
            }
        }
        else if (x > 0)
        {
            if (y >= 0)
            {
                if (x >= y)
                {
                    return atanTable[(y * angleSteps) / x];
                }
                else
                {
                    // Here y > x, so the ratio is inverted and the angle is measured back from the
                    // quarter turn.
                    return quarterTurn - atanTable[(x * angleSteps) / y];
                }
            }
            else
            {
                y = y * -1;
                
                if (x >= y)
                {
                    return fullTurn - atanTable[(y * angleSteps) / x];
                }
                else
                {
                    return threeQuarterTurn + atanTable[(x * angleSteps) / y];
                }
            }
        }
        else
        {
            x = x * -1;
            
            if (y >= 0)
            {
                if (x >= y)
                {
                    return halfTurn - atanTable[(y * angleSteps) / x];
                }
                else
                {
                    return quarterTurn + atanTable[(x * angleSteps) / y];
                }
            }
            else
            {
                y = y * -1;
                
                if (x >= y)
                {
                    return halfTurn + atanTable[(y * angleSteps) / x];
                }
                else
                {
                    return threeQuarterTurn - atanTable[(x * angleSteps) / y];
                }
            }
        }
    }
    
    /**
     * Picks a shift by magnitude band so the table index always falls in 64..255 (0..255 for
     * values under 256). Each band covers four times the range of the one below, yet the result
     * shift changes by only one bit per band. For example val = 1<<20 reads `expTable[64] << 3`.
     * Negative input returns 0.
     */
    private static int logScale (int val)
    {
        if (val >= 0x1 << 16)
        {
            if (val >= 1 << 24)
            {
                if (val >= 1 << 28)
                {
                    if (val >= 1 << 30)
                    {
                        return expTable[val >> (28 - 4)] << 8;
                    }
                    else
                    {
                        return expTable[val >> (28 - 6)] << 7;
                    }
                }
                else if (val >= 1 << 26)
                {
                    return expTable[val >> (28 - 8)] << 6;
                }
                else
                {
                    return expTable[val >> (28 - 10)] << 5;
                }
            }
            else if (val >= 1 << 20)
            {
                if (val >= 1 << 22)
                {
                    return expTable[val >> (28 - 12)] << 4;
                }
                else
                {
                    return expTable[val >> (28 - 14)] << 3;
                }
            }
            else if (val >= 1 << 18)
            {
                return expTable[val >> (28 - 16)] << 2;
            }
            else
            {
                return expTable[val >> (28 - 18)] << 1;
            }
        }
        else if (val >= 1 << 8)
        {
            if (val >= 1 << 12)
            {
                if (val >= 1 << 14)
                {
                    return expTable[val >> (28 - 20)];
                }
                else
                {
                    return expTable[val >> (28 - 22)] >> (1);
                }
            }
            else if (val >= 1 << 10)
            {
                return expTable[val >> (28 - 24)] >> (2);
            }
            else
            {
                return expTable[val >> (28 - 26)] >> (3);
            }
        }
        else if (val >= 0)
        {
            return expTable[val >> (28 - 28)] >> (4);
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * The angle's sign is dropped and the magnitude is reduced by masking with `fullTurn - 1`,
     * which works only while `fullTurn` is a power of two. Each quadrant is then mirrored onto the
     * quarter-turn table. For example, `halfTurn + 10` reads `-sinTable[10]`.
     */
    public static int sin (int angle)
    {
        int positiveAngle = angle;
        
        if (angle < 0)
        {
            positiveAngle = angle * -1;
        }
        
        final int reducedAngle = positiveAngle & (fullTurn - 1);
        
        if (reducedAngle <= quarterTurn)
        {
            final int sign = reducedAngle;
            return sinTable[sign];
        }
        else if (reducedAngle < halfTurn)
        {
            final int sign = halfTurn - reducedAngle;
            return -sinTable[sign];
        }
        else if (reducedAngle <= threeQuarterTurn)
        {
            final int sign = reducedAngle - halfTurn;
            return -sinTable[sign];
        }
        else
        {
            final int sign = fullTurn - reducedAngle;
            return sinTable[sign];
        }
    }
    
    /**
     * Intersection point written by `segmentIntersect` only when it returns 1; otherwise the
     * values from an earlier call stay.
     */
    public static int hitX;
    public static int hitY;
    
    /**
     * The XOR has its sign bit clear exactly when both values have the same sign; zero counts as
     * positive.
     */
    private static boolean sameSign (int val1, int val2)
    {
        if ((val1 ^ val2) >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Tests segment A (aX,aY)-(aX2,aY2) against segment B (bX,bY)-(bX2,bY2). It returns 0 for no
     * contact and -1 when the segments are collinear and their boxes overlap. It returns 1 for a
     * single crossing, with the point stored in `hitX`/`hitY`. B's direction is taken reversed
     * (start minus end), which fixes the signs of the cross products below.
     */
    public static int segmentIntersect (int aX, int aY, int aX2, int aY2, int bX, int bY, int bX2, int bY2)
    {
        final int aDx = aX2 - aX;
        final int bDx = bX - bX2;
        int minX;
        int maxX;

        if (aDx < 0)
        {
            minX = aX2;
            maxX = aX;
        }
        else
        {
            maxX = aX2;
            minX = aX;
        }
        
        // Cheap bounding-box rejection on x before any multiplication; B's min and max are chosen
        // from the sign of its reversed delta.
        if (bDx > 0)
        {
            if ((maxX < bX2) || (bX < minX))
                return 0;
        }
        else
        {
            if ((maxX < bX) || (bX2 < minX))
                return 0;
        }
        
        final int aDy = aY2 - aY;
        final int bDy = bY - bY2;
        int minY;
        int maxY;
        
        if (aDy < 0)
        {
            minY = aY2;
            maxY = aY;
        }
        else
        {
            maxY = aY2;
            minY = aY;
        }
        
        if (bDy > 0)
        {
            if ((maxY < bY2) || (bY < minY))
                return 0;
        }
        else
        {
            if ((maxY < bY) || (bY2 < minY))
                return 0;
        }
        
        // two separate segment's box area overlap
        
        final int startDx = aX - bX;
        final int startDy = aY - bY;
        // `crossA / denom` is the fraction along A where the lines meet. It has to lie in [0, 1],
        // checked without dividing by comparing against `denom` with the inequalities flipped for
        // a negative `denom`.
        final int crossA = bDy * startDx - bDx * startDy;
        final int denom = aDy * bDx - aDx * bDy;
        
        if (denom > 0)
        {
            if ((crossA < 0) || (crossA > denom))
                return 0;
        }
        else
        {
            if ((crossA > 0) || (crossA < denom))
                return 0;
        }
        
        // Same range check for the fraction along B, so a crossing of the infinite lines outside
        // either segment is rejected.
        final int crossB = aDx * startDy - aDy * startDx;
        
        if (denom > 0)
        {
            if ((crossB < 0) || (crossB > denom))
                return 0;
        }
        else
        {
            if ((crossB > 0) || (crossB < denom))
                return 0;
        }
        
        // With a zero `denom`, both checks above pass only when `crossA` and `crossB` are both
        // zero, meaning the lines are collinear.
        if (denom == 0)
        {
            return -1; // overlap
        }
        
        // hit point math, rounded to the nearest integer
        {
            final int offsetA = crossA * aDx;
            // Adding half of `denom`, with the sign matched to the numerator, turns truncating
            // division into round-to-nearest. For example offsetA=7 and denom=2 gives (7+1)/2 = 4.
            final int add = sameSign (offsetA, denom) ? (denom >> 1) : ( -denom >> 1);
            
            hitX = aX + ((offsetA + add) / denom);
        }
        {
            // Do the same for y coordinate.
            
            final int offsetA = crossA * aDy;
            final int add = sameSign (offsetA, denom) ? (denom >> 1) : ( -denom >> 1);
            
            hitY = aY + ((offsetA + add) / denom);
        }
        
        return 1;
    }
    
    public static long currentTimeMs;
    public static Display display;
    public static int deltaMs;
    private static long prevFrameTime;
    /**
     * Sum of the clamped frame deltas, so it advances at most 1000 per frame.
     */
    public static int elapsedMs;
    public static int frameCount;
    public static int spawnCount;
    public static int pendingA;
    public static int pendingB;
    public static final int angleSteps;
    public static Random random;
    
    /**
     * Reuses the existing generator when there is one, so reseeding replays the same sequence
     * without allocating.
     */
    private static void seedRandom (long seed)
    {
        if (random == null)
        {
            random = new Random (seed);
        }
        else
        {
            random.setSeed (seed);
        }
    }
    
    /**
     * Returns a value in [min, max) when max > min, using the magnitude of a random int modulo the
     * span; when min equals max it returns max directly, which also avoids a modulo by zero.
     */
    private static int randomRange2 (int min, int max)
    {
        int until;
        
        if (max != min)
        {
            until = random.nextInt();
            if (until < 0)
            {
                until *= -1;
            }
        }
        else
        {
            return max;
        }
        
        return min + (until %(max - min));
    }
    
    /**
     * Converts degrees to angle units; for example 90 gives `angleUnits / 4`, using integer
     * division after the multiply.
     */
    public static int angleToIndex (int angle)
    {
        return (angle * angleUnits) / 360;
    }
    
    /**
     * Shifts into fixed point with 8 fractional bits, for example 3 becomes 768.
     */
    private static int toFixed (final int var)
    {
        return var << 8;
    }
    
    /**
     * Maps key codes to internal action codes; filled by `initKeyMaps`.
     */
    private static Hashtable cacheTable;
    private static Hashtable altKeyMap;
    public static Graphics backGraphics;
    
    // --------------------------- Resources and IO stuff -------------------------------------
    
    private static String currentResource;
    /**
     * The one open stream for the current resource segment; all record reads go through it.
     */
    private static InputStream resourceStream;
    /**
     * Number of bytes consumed from `resourceStream` since it was opened; `seekTo` compares
     * against it to decide between skipping forward and reopening.
     */
    private static int streamPos;
    private static short blockCount;
    /**
     * Offsets of the records in the current segment, one more entry than records, so the size of
     * record i is the difference between entries i+1 and i.
     */
    private static int[] blockOffsets;
    private static short segmentCount;
    /**
     * Index of the first record in each segment; segment 0 lives in the base file and segment k in
     * the file named base + "." + k.
     */
    private static short[] segmentStarts;
    private static int segmentIndex;
    
    /**
     * Returns at once if this resource is already open, so repeated loads cost nothing. Otherwise
     * it reads the little-endian header: block count, segment count, then each segment's first
     * record. It then loads the offset table of segment 0.
     */
    public static void loadResource (String Resource)
    {
        if ((currentResource != null) && (Resource.compareTo (currentResource) == 0))
        {
            return;
        }
        
        closeStream();
        
        currentResource = Resource;
        
        resourceStream = openResource (currentResource);
        
        blockCount = ( (short) readShort2());
        segmentCount = ( (short) readShort2());
        
        segmentStarts = new short[segmentCount];
        
        for (int i = 0; i < segmentCount; i++)
        {
            segmentStarts[i] = ( (short) readShort2());
        }
        
        segmentIndex = 0;
        
        // The header bytes were read through `readByte`, so `streamPos` already counts them and
        // the offsets can be matched against file positions.
        loadBlock();
    }
    
    private static InputStream openResource (String resourceName)
    {
        return resourceName.getClass().getResourceAsStream (resourceName);
    }
    
    /**
     * Works out how many records the current segment holds and reads that many plus one 32-bit
     * offsets. For example, segment starts {0, 10} with 25 blocks give 11 offsets for segment 0
     * and 16 for segment 1.
     */
    private static void loadBlock()
    {
        int numBlocks = 0;
        if (segmentIndex == (segmentCount - 1))
        {
            numBlocks = (blockCount - segmentStarts[segmentIndex]);
        }
        else
        {
            numBlocks = (segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex]);
        }
        
        blockOffsets = new int[numBlocks + 1];
        
        for (int i = 0; i < (numBlocks + 1); i++)
        {
            blockOffsets[i] = readInt();
        }
    }
    
    private static void closeStream()
    {
        if (resourceStream != null)
        {
            try
            {
                resourceStream.close();
            }
            catch (Exception e)
            {
            }
            
            resourceStream = null;
        }
        
        // A new stream starts at position 0, so the counter is reset along with closing.
        streamPos = 0;
        collectGarbage();
    }
    
    /**
     * Positions the stream at the start of a record's payload and returns the payload size. The
     * record's first byte is consumed into `lastValue`, so the returned size is one less than the
     * stored record length.
     */
    private static int seekRecord (int recordIndex)
    {
        int i = segmentCount - 1;
        
        // Walks back to the last segment whose first record is not after `recordIndex`, the
        // segment holding it.
        while ((i >= 0) && (segmentStarts[i] > recordIndex))
        {
            i--;
        }
        
        if (segmentIndex != i)
        {
            segmentIndex = i;
            closeStream();
            
            if (segmentIndex == 0)
            {
                final String str = currentResource;
                // Clearing the name defeats the early return in `loadResource`, forcing it to
                // reopen the base file and re-read the header and segment 0 offsets.
                currentResource = null;
                loadResource (str);
            }
            else
            {
                resourceStream = openResource (currentResource + '.' + segmentIndex);
                loadBlock();
            }
        }
        else if (resourceStream == null)
        {
            if (segmentIndex == 0)
            {
                final String str = currentResource;
                currentResource = null;
                loadResource (str);
            }
            else
            {
                // The offsets of this segment are still loaded, so only the stream is reopened;
                // `streamPos` is already 0 from `closeStream`.
                resourceStream = openResource (currentResource + '.' + segmentIndex);
            }
        }
        
        // Offsets are indexed relative to the segment, so record 12 in a segment starting at 10
        // uses entries 2 and 3.
        recordIndex -= segmentStarts[segmentIndex];
        final int pos = blockOffsets[recordIndex];
        int size = blockOffsets[recordIndex + 1] - blockOffsets[recordIndex];
        seekTo (pos);
        
        if (size > 0)
        {
            lastValue = readByte();
            size--;
        }
        
        return size;
    }
    
    public static int lastValue;
    
    public static byte[] readBytes (int recordIndex)
    {
        final int bufferLength = seekRecord (recordIndex);
        final byte[] dataStuff = new byte[bufferLength];
        
        readFully (dataStuff, 0, dataStuff.length);
        
        return dataStuff;
    }
    
    /**
     * The stream can only move forward. A target behind the current position reopens the segment
     * file and skips from 0, while a target ahead skips only the difference.
     */
    private static void seekTo (int pos)
    {
        if (streamPos == pos)
        {
            return;
        }
        
        if (streamPos > pos)
        {
            closeStream();
            
            if (segmentIndex == 0)
            {
                resourceStream = openResource (currentResource);
            }
            else
            {
                resourceStream = openResource (currentResource + '.' + segmentIndex);
            }
        }
        else
        {
            pos -= streamPos;
        }
        
        skipBytes (pos);
    }
    
    private static byte[] skipBuffer;
    
    /**
     * Skips by reading into a 256-byte scratch buffer in chunks; for example 600 becomes reads of
     * 256, 256 and 88.
     */
    private static void skipBytes (int skip)
    {
        if (skip == 0)
        {
            return;
        }
        
        if (skipBuffer == null)
        {
            skipBuffer = new byte[256];
        }
        
        while (skip > 256)
        {
            readFully (skipBuffer, 0, 256);
            skip -= 256;
        }
        
        if (skip > 0)
        {
            readFully (skipBuffer, 0, skip);
        }
    }
    
    /**
     * Read errors are swallowed and leave 0. At end of stream the value is -1. `streamPos`
     * advances in every case, so the position count assumes each call consumed a byte.
     */
    private static int readByte()
    {
        int b = 0;
        
        try
        {
            b = resourceStream.read();
        }
        catch (Exception e)
        {
        }
        
        streamPos++;
        return b;
    }
    
    /**
     * Little-endian 16-bit value built from two unsigned bytes, giving 0..65535 before any cast.
     */
    private static int readShort2()
    {
        int bites = (readByte() & 0xFF) |
                    ((readByte() & 0xFF) << 8);
        
        return bites;
    }
    
    private static int readInt()
    {
        int bites = (readByte() & 0xFF) |
                    ((readByte() & 0xFF) << 8) |
                    ((readByte() & 0xFF) << 16) |
                    ((readByte() & 0xFF) << 24);
        
        return bites;
    }
    
    /**
     * Loops until `len` bytes arrive, since a single `read` may return fewer. `streamPos` is
     * advanced by the full requested length, not by what was actually delivered.
     */
    private static int readFully (byte[] b, int off, int len)
    {
        int pos = off;
        int toRead = len;
        int read = 0;
        
        try
        {
            while (toRead > 0)
            {
                int bytesRead = resourceStream.read (b, pos, toRead);
                toRead -= bytesRead;
                pos += bytesRead;
            }
        }
        catch (Exception e)
        {
        }

        streamPos += len;
        
        return len;
    }
    
    /**
     * Seeks to the record, then parses it with `readArray`, which reads the stream directly. The
     * bytes it consumes are counted in `bytesRead` and added to `streamPos` afterwards so later
     * seeks stay correct.
     */
    private static Object readObject (int recordIndex)
    {
        seekRecord (recordIndex);
        bytesRead = 0;
        
        Object readArray = readArray (resourceStream);
        streamPos += bytesRead;
        
        return readArray;
    }
    
    // -----------------------------------------------------------------------------------
    
    public static byte[][] bitmapCache;
    
    /**
     * Loads once, on first call. The shared stream is set aside and restored afterwards, so a
     * record read already in progress can continue. The file holds a count byte, then for each
     * string a length byte and that many UTF-8 bytes, so each string is at most 255 bytes.
     */
    private static void loadStrings (String file)
    {
        if (bitmapCache == null)
        {
            final InputStream bupIn = resourceStream;
            final int bupPos = streamPos;

            resourceStream = openResource (file);
            final int numStrings = readByte();
            bitmapCache = new byte[numStrings][];

            for (int i = 0; i < numStrings; i++)
            {
                final int length = readByte();
                bitmapCache[i] = new byte[length];
                readFully (bitmapCache[i], 0, length);
            }

            try
            {
                resourceStream.close();
            }
            catch (Exception e)
            {
            }
            
            resourceStream = bupIn;
            streamPos = bupPos;
        }
    }
    
    /**
     * Decodes the stored bytes as UTF-8 on each call; an index past the end or a decoding failure
     * yields an empty string.
     */
    public static String getString (int index)
    {
        if (index >= bitmapCache.length)
        {
            return "";
        }
        
        try
        {
            return new String (bitmapCache[index], "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    private static void collectGarbage()
    {
        System.gc();
    }
    
    public static boolean paused;
    private static boolean openUrl (final String url)
    {
        try
        {
            return midlet.platformRequest (url);
        }
        catch (Exception e)
        {
            new String ("PlatformRequest.Failed with url " + url + " with exception " + e.getMessage());
            
            return false;
        }
    }
    
    /**
     * The little-endian writers return the offset just past what they wrote, so calls can be
     * chained; `writeInt` at offset 0 returns 4.
     */
    private static int writeByte (byte[] buffer, int bOffset, byte var)
    {
        buffer[bOffset++] = var;
        return bOffset;
    }
    
    private static int writeShort (byte[] buffer, int bOffset, short var)
    {
        buffer[bOffset++] = ((byte) (var & 0xff));
        buffer[bOffset++] = ((byte) ( (var >>> 8) & 0xff));
        
        return bOffset;
    }
    
    private static int writeInt (byte[] buffer, int bOffset, int var)
    {
        buffer[bOffset++] = ((byte) (var & 0xff));
        buffer[bOffset++] = ((byte) ( (var >>> 8) & 0xff));
        buffer[bOffset++] = ((byte) ( (var >>> 16) & 0xff));
        buffer[bOffset++] = ((byte) ( (var >>> 24) & 0xff));
        
        return bOffset;
    }
    
    private static byte byteAt (byte[] buffer, int bOffset)
    {
        return buffer[bOffset];
    }
    
    /**
     * Reads back a little-endian short as written by `writeShort`; the cast restores its sign.
     */
    private static short shortAt (byte[] buffer, int bOffset)
    {
        short var = 0;
        var = ( (short) ( (buffer[bOffset++] & 0xff) | ((buffer[bOffset] & 0xff) << 8)));
        
        return var;
    }
    
    private static int intAt (byte[] buffer, int bOffset)
    {
        int var = 0;
        var = (buffer[bOffset++] & 0xff) | ((buffer[bOffset++] & 0xff) << 8) |
              ((buffer[bOffset++] & 0xff) << 16) | ((buffer[bOffset] & 0xff) << 24);
        
        return var;
    }
    
    /**
     * Parses one serialized array. The header byte packs an id in the high nibble, a type in the
     * low three bits, and bit 3 selecting a 16-bit rather than 8-bit length. Types 0 to 2 are
     * byte, short and int arrays. Higher types are arrays of nested arrays read recursively. Any
     * exception is swallowed and the result stays null.
     */
    private static Object readArray (final InputStream in)
    {
        Object var = null;
        
        try
        {
            final int tFlags = readUnsignedByte (in);
            final int id = tFlags >> 4;
            final int type = tFlags & 0x7;
            final boolean bigArray = (tFlags & 0x8) != 0;
            final int size = (bigArray) ? readUnsignedShort (in) : readUnsignedByte (in);
            
            switch (type)
            {
                case 0:
                    final byte[] bytes = new byte[size];
                    
                    for (int i = 0; i < size; i++)
                    {
                        bytes[i] = (byte) readUnsignedByte (in);
                    }
                    
                    var = bytes;
                    
                    break;
                    
                case 1:
                    final short[] shorts = new short[size];
                    
                    // For short arrays, id 0 means each value is stored as one byte and
                    // sign-extended, so 0xFF becomes -1; any other id reads 16-bit values.
                    if (id == 0)
                    {
                        for (int i = 0; i < size; i++)
                        {
                            shorts[i] = (short) ( (byte) readUnsignedByte (in));
                        }
                    }
                    else
                    {
                        for (int i = 0; i < size; i++)
                        {
                            shorts[i] = (short) readUnsignedShort (in);
                        }
                    }
                    
                    var = shorts;
                    
                    break;
                    
                case 2:
                    final int[] ints = new int[size];

                    // For int arrays, the id picks the stored width: 0 for signed bytes, 1 for
                    // signed shorts, anything else for full 32-bit values.
                    if (id == 0)
                    {
                        for (int i = 0; i < size; i++)
                        {
                            ints[i] = ( (byte) readUnsignedByte (in));
                        }
                    }
                    else if (id == 1)
                    {
                        for (int i = 0; i < size; i++)
                        {
                            ints[i] = ( (short) readUnsignedShort (in));
                        }
                    }
                    else
                    {
                        for (int i = 0; i < size; i++)
                        {
                            ints[i] = readIntFrom (in);
                        }
                    }
                    
                    var = ints;
                    
                    break;
                    
                default:
                    final Object[] arr;
                    
                    // Types 3 to 7 describe nested arrays; the low two bits choose byte, short or
                    // int elements, with 3 also giving int. For example header 0x25 has id 2 and
                    // type 5 and yields `short[size][]`.
                    switch (type & 0x3)
                    {
                        case 0:
                            // An id of 2 means two dimensions; any other id builds a
                            // three-dimensional array whose elements are again read by the
                            // recursion.
                            if (id == 2)
                            {
                                arr = new byte[size][];
                            }
                            else
                            {
                                arr = new byte[size][][];
                            }
                            
                            break;
                            
                        case 1:
                            if (id == 2)
                            {
                                arr = new short[size][];
                            }
                            else
                            {
                                arr = new short[size][][];
                            }
                            
                            break;
                            
                        default:
                            if (id == 2)
                            {
                                arr = new int[size][];
                            }
                            else
                            {
                                arr = new int[size][][];
                            }
                            
                            break;
                    }
                    
                    for (int i= 0; i < size; i++)
                    {
                        arr[i] = readArray (in);
                    }
                    
                    var = arr;
                    
                    break;
            }
        }
        catch (Exception e)
        {
        }
        
        return var;
    }
    
    private static int bytesRead;
    
    /**
     * Counts only bytes actually returned, so end of stream (-1) does not add to `bytesRead`.
     */
    private static int readUnsignedByte (final InputStream in) throws Exception
    {
        final int b = in.read();
        
        if (b >= 0)
        {
            bytesRead++;
        }
        
        return b;
    }
    
    private static int readUnsignedShort (final InputStream in) throws Exception
    {
        final int low = readUnsignedByte (in) & 0xFF;
        final int value = low | ((readUnsignedByte (in) & 0xFF) << 8);
        return value;
    }
    
    private static int readIntFrom (final InputStream in) throws Exception
    {
        final int first = readUnsignedByte (in) & 0xFF;
        final int second = first | ((readUnsignedByte (in) & 0xFF) << 8);
        final int third = second | ((readUnsignedByte (in) & 0xFF) << 16);
        final int value = third | ((readUnsignedByte (in) & 0xFF) << 24);
        return value;
    }
    
    /**
     * Each store holds a single blob in record 1. Opening creates the store if it is missing, so a
     * new or empty store returns null rather than failing.
     */
    private static byte[] readRecord (final String record)
    {
        byte[] recordData = null;

        try
        {
            openStore (record);
            
            if (recordStore.getNumRecords() > 0)
            {
                recordData = recordStore.getRecord (1);
            }
        }
        catch (RecordStoreException rse)
        {
            recordData = null;
        }
        
        closeStore();
        
        return recordData;
    }
    
    private static RecordStore recordStore;
    
    /**
     * Replaces record 1 when the store already has records, otherwise adds it, keeping one blob
     * per store. Store errors are ignored, and the store is closed in both cases.
     */
    private static void writeRecord (final String record, final byte[] data)
    {
        try
        {
            openStore (record);
            
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord (1, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord (data, 0, data.length);
            }
        }
        catch (RecordStoreException rse)
        {
        }
        
        closeStore();
    }
    
    /**
     * Closing errors are ignored, and the field is always cleared so the next open starts fresh.
     */
    private static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }
        
        try
        {
            recordStore.closeRecordStore();
        }
        catch (final RecordStoreException rse)
        {
        }
        
        recordStore = null;
    }
    
    private static void openStore (final String record) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore (record, true);
    }
}
