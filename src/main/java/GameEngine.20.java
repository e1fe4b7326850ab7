/*
 * Static helpers for a game canvas. They cover fixed-point trigonometry on a 256-step circle, a
 * table-driven square root, integer segment intersection, and a paged resource reader with a
 * decoder for typed arrays. They also load a saved record. The reader keeps shared state: the open
 * stream, the running byte count bytesRead, and the offset table of the current page. loadLevel
 * must run before any seek, readBytes or readObjectAt. All reads go through one stream, so the
 * count stays correct only if every byte read is added to bytesRead.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements Runnable {
    private static int[][] tileMap;
    private static Screen activeSprite;
    private static int cursorY;
    private static int focusIndex;
    private static int lastTick;
    private static Unit[] enemies;
    private static short[] cosTable;
    private static short[] cosTable2;
    private static int[] indexMap;
    public static int cameraY;
    static int[][][] frameData;
    private static short[] delays;
    private static short[] nodeCost;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraZ;
    private static MIDlet midlet;
    private static Hashtable cacheTable;
    private static Random random;
    static int intersectX;
    static int intersectY;
    /**
     * Quarter-wave sine table read by sine; indices reach angle90 inclusive, so it needs at least
     * angle90 + 1 entries.
     */
    private static int[] pointerX;
    /**
     * Square-root table read by approxSqrt; the shifts there keep every index within 0..255.
     */
    private static int[] pointerY;
    /**
     * Must stay declared before the four fields below, because static initializers run in textual
     * order and scaleAngle reads this value; with 256 they become 64, 128, 192 and 256.
     */
    private static int angleScale = 256;
    private static int angle90 = scaleAngle(90);
    private static int angle180 = scaleAngle(180);
    private static int angle270 = scaleAngle(270);
    private static int angle360 = scaleAngle(360);
    private static String levelName;
    private static InputStream resourceStream;
    /**
     * Absolute position in the open resource file, compared with offsets in blockOffsets2 to
     * decide whether a seek can skip forward or must reopen.
     */
    private static int bytesRead;
    private static short totalLength;
    /**
     * Offsets of the current page's entries, one more than the entry count, so entry i spans
     * offsets[i] to offsets[i + 1].
     */
    private static int[] blockOffsets2;
    private static short pageCount;
    /**
     * First global entry index of each page; page 0 is the base resource, and page n is the
     * resource named levelName + "." + n.
     */
    private static short[] pageStarts;
    private static int pageIndex;
    /**
     * First byte of the entry most recently sought, taken off before the rest is returned.
     */
    static int lastByte;
    private static byte[] skipBuffer;
    private static byte[][] levelData;
    /**
     * Bytes consumed by readObject, which reads the stream directly and so bypasses readByte's
     * counting.
     */
    private static int recordBytes = 0;
    private static RecordStore recordStore;

    private static boolean sameSign(final int a, final int b) {
        // XOR clears the sign bit exactly when both signs agree; zero counts as non-negative.
        if ((a ^ b) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value in [min, max) when max > min, for example min 3, max 7 and a raw value of 10
     * give 3 + 10 % 4 = 5; equal bounds return max.
     */
    private static int randomInRange(final int min, final int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }
            return min + value % (max - min);
        }
        return max;
    }

    static int scaleAngle(final int angle) {
        return angle * GameEngine.angleScale / 360;
    }

    static int cosine(final int angle) {
        // Cosine is read as the sine of the complementary angle, a quarter turn away.
        return sine(GameEngine.angle90 - angle);
    }

    // looks the value up in the quarter-wave table, mirrored by quadrant
    static int sine(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        int index;
        // The mask wraps any angle into one turn, which works only because angle360 is a power of
        // two; for example, angle 100 lands in the second quadrant and reads table index 128 - 100
        // = 28.
        if ((index = (angle & GameEngine.angle360 - 1)) <= GameEngine.angle90) {
            return pointerX[index];
        }
        if (index < GameEngine.angle180) {
            final int mirror = GameEngine.angle180 - index;
            return -pointerX[mirror];
        }
        if (index <= GameEngine.angle270) {
            final int mirror = index - GameEngine.angle180;
            return -pointerX[mirror];
        }
        final int mirror = GameEngine.angle360 - index;
        return pointerX[mirror];
    }

    /**
     * Gives cos/sin in 8.8 fixed point, using Integer.MAX_VALUE in place of division by zero.
     */
    private static int cotangent(final int angle) {
        int s;
        if ((s = sine(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        return (cosine(angle) << 8) / s;
    }

    /**
     * Scans angles from one bound up to the other for the step whose cotangent interval holds
     * value. If none matches, it falls back to a quarter or three-quarter turn when either bound
     * is one, and otherwise to 0.
     */
    private static int findSegment(final int from, final int to, final int value) {
        for (int i = from; i < to; ++i) {
            if (cotangent(i) <= value && value < cotangent(i + 1)) {
                return i;
            }
        }
        if (from == GameEngine.angle90 || to == GameEngine.angle90) {
            return GameEngine.angle90;
        }
        if (from == GameEngine.angle270 || to == GameEngine.angle270) {
            return GameEngine.angle270;
        }
        return 0;
    }

    // table-based square root, scaled by the magnitude of the value
    private static int approxSqrt(final int value) {
        // Each two-bit shift of the input pairs with a one-bit shift of the output, since √(4x) =
        // 2√x. If pointerY[i] holds 16·√i, every branch yields √value: for 1,000,000 the index is
        // 1000000 >> 12 = 244, and 249 << 2 gives 996.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return pointerY[value >> 24] << 8;
                    }
                    return pointerY[value >> 22] << 7;
                }
                else {
                    if (value >= 67108864) {
                        return pointerY[value >> 20] << 6;
                    }
                    return pointerY[value >> 18] << 5;
                }
            }
            else {
                if (value >= 1048576) {
                    if (value >= 4194304) {
                        return pointerY[value >> 16] << 4;
                    }
                    return pointerY[value >> 14] << 3;
                }
                else {
                    if (value >= 262144) {
                        return pointerY[value >> 12] << 2;
                    }
                    return pointerY[value >> 10] << 1;
                }
            }
        }
        else {
            if (value >= 256) {
                if (value >= 4096) {
                    if (value >= 16384) {
                        return pointerY[value >> 8];
                    }
                    return pointerY[value >> 6] >> 1;
                }
                else {
                    if (value >= 1024) {
                        return pointerY[value >> 4] >> 2;
                    }
                    return pointerY[value >> 2] >> 3;
                }
            }
            else {
                if (value >= 0) {
                    return pointerY[value] >> 4;
                }
                // Negative input returns 0.
                return 0;
            }
        }
    }

    // returns 1 and sets intersectX/intersectY when the segments cross,
    // -1 when they are collinear and overlapping, 0 otherwise
    static int lineIntersect(int vx, int vy, int tx, int ty, int ux, int uy, int wx, int wy) {
        // The first segment runs from v to t, and the second from w to u, because its direction is
        // u - w.
        int dax = tx - vx;
        int dbx = ux - wx;
        int maxX;
        if (dax < 0) {
            maxX = vx;
        }
        else {
            maxX = tx;
            tx = vx;
        }
        // tx now holds the smaller x of the first segment
        if (dbx > 0) {
            // Bounding boxes are compared first, so disjoint segments are rejected before any
            // multiplication.
            if (maxX < wx || ux < tx) {
                return 0;
            }
        }
        else if (maxX < ux || wx < tx) {
            return 0;
        }
        int day = ty - vy;
        int dby = uy - wy;
        int minY;
        if (day < 0) {
            minY = ty;
            ty = vy;
        }
        else {
            minY = vy;
        }
        // ty now holds the larger y of the first segment
        if (dby > 0) {
            if (ty < wy || uy < minY) {
                return 0;
            }
        }
        else if (ty < uy || wy < minY) {
            return 0;
        }
        int offX = vx - ux;
        int offY = vy - uy;
        // numA / det is the fraction along the first segment and numB / det the fraction along the
        // second. Both must lie in [0, 1], so the bounds flip with the sign of det to avoid
        // dividing.
        int numA = dby * offX - dbx * offY;
        int det;
        if ((det = day * dbx - dax * dby) > 0) {
            if (numA < 0 || numA > det) {
                return 0;
            }
        }
        else if (numA > 0 || numA < det) {
            return 0;
        }
        int numB = dax * offY - day * offX;
        if (det > 0) {
            if (numB < 0 || numB > det) {
                return 0;
            }
        }
        else if (numB > 0 || numB < det) {
            return 0;
        }
        // With det zero, both numerator checks pass only when both numerators are zero, which
        // means the segments are collinear.
        if (det == 0) {
            return -1;
        }
        int scaledX;
        // Adding half of det with the sign of the quotient rounds to nearest under Java's
        // truncating division. For (0,0)-(4,4) against (0,4)-(4,0): numA = -16 and det = -32, so
        // scaledX = -64 and (-64 - 16) / -32 = 2.
        final int roundX = sameSign(scaledX = numA * dax, det) ? (det >> 1) : (-det >> 1);
        intersectX = vx + (scaledX + roundX) / det;
        int scaledY;
        final int roundY = sameSign(scaledY = numA * day, det) ? (det >> 1) : (-det >> 1);
        intersectY = vy + (scaledY + roundY) / det;
        return 1;
    }

    static void loadLevel(final String name) {
        // Asking again for the loaded level returns at once, so callers that need a reload clear
        // levelName first.
        if (GameEngine.levelName != null && name.compareTo(GameEngine.levelName) == 0) {
            return;
        }
        releaseResources();
        GameEngine.levelName = name;
        GameEngine.resourceStream = openResource(name);
        // The header holds the total entry count, the page count and each page's first entry, all
        // as little-endian 16-bit values, followed by page 0's offset table.
        GameEngine.totalLength = (short)readShort2();
        GameEngine.pageStarts = new short[GameEngine.pageCount = (short) readShort2()];
        for (int i = 0; i < GameEngine.pageCount; ++i) {
            GameEngine.pageStarts[i] = (short)readShort2();
        }
        GameEngine.pageIndex = 0;
        loadBlock();
    }

    private static InputStream openResource(final String path) {
        // String.class resolves the path, so it is looked up the way Class.getResourceAsStream
        // treats it for that class.
        return path.getClass().getResourceAsStream(path);
    }

    private static void loadBlock() {
        int size;
        // The last page ends at totalLength; for example, pageStarts {0, 40} with a total of 100
        // give page 1 sixty entries and 61 offsets.
        if (GameEngine.pageIndex == GameEngine.pageCount - 1) {
            size = GameEngine.totalLength - GameEngine.pageStarts[GameEngine.pageIndex];
        }
        else {
            size = GameEngine.pageStarts[GameEngine.pageIndex + 1] - GameEngine.pageStarts[GameEngine.pageIndex];
        }
        GameEngine.blockOffsets2 = new int[size + 1];
        for (int i = 0; i < size + 1; ++i) {
            // Offsets are little-endian 32-bit values measured from the start of the page's file,
            // header bytes included.
            GameEngine.blockOffsets2[i] = (readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
        }
    }

    private static void releaseResources() {
        if (GameEngine.resourceStream != null) {
            try {
                GameEngine.resourceStream.close();
            }
            catch (Exception ex) {}
            GameEngine.resourceStream = null;
        }
        // The next stream opened starts at byte 0, so the counter has to restart with it.
        GameEngine.bytesRead = 0;
        System.gc();
    }

    // seeks to entry pos; its first byte goes to lastByte, the remaining length is returned
    private static int seekResource(final int pos) {
        int page;
        // Walks down from the last page to the first page whose start is not past pos; with
        // pageStarts {0, 40}, position 50 picks page 1 and local offset 10.
        for (page = GameEngine.pageCount - 1; page >= 0 && GameEngine.pageStarts[page] > pos; --page) {}
        if (GameEngine.pageIndex != page) {
            GameEngine.pageIndex = page;
            releaseResources();
            if (GameEngine.pageIndex == 0) {
                final String name = GameEngine.levelName;
                // levelName is cleared so that loadLevel does not short-circuit and rereads the
                // header and page 0's offsets.
                GameEngine.levelName = null;
                loadLevel(name);
            }
            else {
                GameEngine.resourceStream = openResource(new StringBuffer().append(GameEngine.levelName).append(".").append(GameEngine.pageIndex).toString());
                loadBlock();
            }
        }
        else if (GameEngine.resourceStream == null) {
            if (GameEngine.pageIndex == 0) {
                final String name = GameEngine.levelName;
                GameEngine.levelName = null;
                loadLevel(name);
            }
            else {
                // Reopened on the same page, the offsets stay valid; bytesRead is 0, so the skip
                // below passes over the offset table as well.
                GameEngine.resourceStream = openResource(new StringBuffer().append(GameEngine.levelName).append(".").append(GameEngine.pageIndex).toString());
            }
        }
        final int offset = pos - GameEngine.pageStarts[GameEngine.pageIndex];
        int start = GameEngine.blockOffsets2[offset];
        int count = GameEngine.blockOffsets2[offset + 1] - GameEngine.blockOffsets2[offset];
        if (GameEngine.bytesRead != start) {
            // A stream can only move forward, so a target behind the current position reopens the
            // file and skips from its start.
            if (GameEngine.bytesRead > start) {
                releaseResources();
                if (GameEngine.pageIndex == 0) {
                    GameEngine.resourceStream = openResource(GameEngine.levelName);
                }
                else {
                    GameEngine.resourceStream = openResource(new StringBuffer().append(GameEngine.levelName).append(".").append(GameEngine.pageIndex).toString());
                }
            }
            else {
                start -= GameEngine.bytesRead;
            }
            skipBytes(start);
        }
        if (count > 0) {
            GameEngine.lastByte = readByte();
            --count;
        }
        return count;
    }

    static byte[] readBytes(final int pos) {
        // The returned array leaves out the entry's first byte, which seekResource stores in
        // lastByte; an empty entry gives an empty array and leaves lastByte unchanged.
        final byte[] data = new byte[seekResource(pos)];
        readInto(data, 0, data.length);
        return data;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (GameEngine.skipBuffer == null) {
            GameEngine.skipBuffer = new byte[256];
        }
        // Skipping reads into a shared 256-byte buffer in chunks, because the stream is only
        // consumed through reads here.
        while (count > 256) {
            readInto(GameEngine.skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readInto(GameEngine.skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = GameEngine.resourceStream.read();
        }
        catch (Exception ex) {}
        // The count grows even at end of stream, when read returns -1.
        ++GameEngine.bytesRead;
        return value;
    }

    private static int readShort2() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    // reading always starts at the beginning of dest
    private static int readInto(final byte[] dest, final int offset, final int total) {
        int position = 0;
        int remaining = total;
        try {
            while (remaining > 0) {
                final int read = GameEngine.resourceStream.read(dest, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception ex) {}
        // The full requested length is counted whether or not every byte arrived.
        GameEngine.bytesRead += total;
        return total;
    }

    private static Object readObjectAt(final int pos) {
        // The seek has already consumed the first byte of the entry into lastByte, so decoding
        // starts after it.
        seekResource(pos);
        GameEngine.recordBytes = 0;
        final Object result = readObject(GameEngine.resourceStream);
        GameEngine.bytesRead += GameEngine.recordBytes;
        return result;
    }

    static String readText(final int index) {
        if (index >= GameEngine.levelData.length) {
            return "";
        }
        try {
            return new String(GameEngine.levelData[index], "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    private static boolean platformRequestUrl(final String url) {
        try {
            return GameEngine.midlet.platformRequest(url);
        }
        catch (Exception e) {
            new StringBuffer().append("PlatformRequest.Failed with url ").append(url).append(" with exception ").append(e.getMessage()).toString();
            return false;
        }
    }

    private static int writeByte2(final byte[] dest, int offset, final byte value) {
        dest[offset++] = value;
        return offset;
    }

    private static int writeInt(final byte[] dest, int offset, final int value) {
        dest[offset++] = (byte)value;
        dest[offset++] = (byte)(value >>> 8);
        dest[offset++] = (byte)(value >>> 16);
        // An arithmetic shift here stores the same byte as >>> would, since only the low eight
        // bits are kept.
        dest[offset++] = (byte)(value >> 24);
        return offset;
    }

    private static short readShortAt(final byte[] src, int offset) {
        // Little-endian and signed: the high byte's sign becomes the short's sign through the
        // cast.
        return (short)(src[offset++] & 0xFF | (src[offset] & 0xFF) << 8);
    }

    private static int readIntAt(final byte[] src, int offset) {
        return (src[offset++] & 0xFF | (src[offset++] & 0xFF) << 8 | (src[offset++] & 0xFF) << 16 | (src[offset] & 0xFF) << 24);
    }

    // header byte: high nibble gives the width/depth, low three bits the element type,
    // bit 3 selects a two-byte element count
    private static Object readObject(final InputStream in) {
        Object obj = null;
        try {
            int header;
            // For example, header 0x12 is an int[] whose elements are signed 16-bit values, with a
            // one-byte count. Header 0x25 is a short[count][] whose rows are each decoded by their
            // own header.
            final int dimType = (header = readUnsignedByte(in)) >> 4;
            final int varType = header & 0x7;
            int count;
            // Bit 3 set means a 16-bit little-endian count; otherwise the count is one byte.
            if ((header & 0x8) != 0x0) {
                count = readUnsignedShort(in);
            }
            else {
                count = readUnsignedByte(in);
            }
            switch (varType) {
                case 1: {
                    final short[] arr = new short[count];
                    // Element width comes from dimType: 0 stores signed bytes, and any other value
                    // stores signed 16-bit values for short arrays; int arrays also allow full
                    // 32-bit values.
                    if (dimType == 0) {
                        for (int i = 0; i < count; ++i) {
                            arr[i] = (byte)readUnsignedByte(in);
                        }
                    }
                    else {
                        for (int i = 0; i < count; ++i) {
                            arr[i] = (short)readUnsignedShort(in);
                        }
                    }
                    obj = arr;
                    break;
                }
                case 2: {
                    final int[] arr2 = new int[count];
                    if (dimType == 0) {
                        for (int i = 0; i < count; ++i) {
                            arr2[i] = (byte)readUnsignedByte(in);
                        }
                    }
                    else if (dimType == 1) {
                        for (int i = 0; i < count; ++i) {
                            arr2[i] = (short)readUnsignedShort(in);
                        }
                    }
                    else {
                        for (int i = 0; i < count; ++i) {
                            arr2[i] = (readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8 | (readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24);
                        }
                    }
                    obj = arr2;
                    break;
                }
                case 0: {
                    final byte[] arr3 = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        arr3[i] = (byte)readUnsignedByte(in);
                    }
                    obj = arr3;
                    break;
                }
                default: {
                    Object[] container;
                    // Types 3 to 7 are containers whose element kind comes from the low two bits:
                    // 0 is byte, 1 is short, and 2 or 3 is int. dimType 2 makes a two-level array;
                    // anything else makes three levels.
                    switch (varType & 0x3) {
                        case 1: {
                            container = ((dimType == 2) ? (new short[count][]) : (new short[count][][]));
                            break;
                        }
                        default: {
                            container = ((dimType == 2) ? (new int[count][]) : (new int[count][][]));
                            break;
                        }
                        case 0: {
                            container = ((dimType == 2) ? (new byte[count][]) : (new byte[count][][]));
                            break;
                        }
                    }
                    for (int i = 0; i < count; ++i) {
                        // A child whose array type does not match the container throws
                        // ArrayStoreException. Like any other failure, it is caught below, and the
                        // whole call returns null, because obj is assigned only after a case
                        // completes.
                        container[i] = readObject(in);
                    }
                    obj = container;
                    break;
                }
            }
        }
        catch (Exception ex) {}
        return obj;
    }

    private static int readUnsignedByte(final InputStream in) throws IOException {
        int value;
        if ((value = in.read()) >= 0) {
            // Only successful reads are counted, which keeps bytesRead matching the stream's true
            // position.
            ++GameEngine.recordBytes;
        }
        return value;
    }

    private static int readUnsignedShort(final InputStream in) throws IOException {
        return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
    }

    private static void closeStore() {
        if (GameEngine.recordStore == null) {
            return;
        }
        try {
            GameEngine.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        GameEngine.recordStore = null;
    }

    private static void openStore(final String name) throws RecordStoreException {
        // The store is created if it does not exist yet.
        GameEngine.recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(final String name) {
        byte[] data = null;
        try {
            openStore(name);
            // Only record ID 1 is read. An empty store gives null, and so does a failed read,
            // since InvalidRecordIDException is a RecordStoreException.
            if (GameEngine.recordStore.getNumRecords() > 0) {
                data = GameEngine.recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException ex) {
            data = null;
        }
        // Closed on every path, including after a failed open, where closeStore returns early
        // because recordStore was never set.
        closeStore();
        return data;
    }
}
