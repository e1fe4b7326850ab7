/*
 * Static helpers of the game canvas that do fixed-point trigonometry, random numbers, reading of
 * packed resource files and loading of a saved record. Trigonometry works on a 256-step circle
 * held in sineTable: cosine and cotangent are built on sine, and findIndexForRatio searches
 * cotangents. Resources are split into blocks: loadResource reads the header and the first block's
 * offset table, seekTo switches blocks and moves to an entry, and readBytes or readObjectAt then
 * read the entry's raw bytes or a tagged array. All reads share one stream and streamOffset, which
 * every read helper advances so that later seeks know the current position. loadRecord opens,
 * reads and closes the record store in one call.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    private static String statusText;

    private static GameObject[] blocks;
    private static GameObject cursorBlock;
    public static int comboCount;

    private static boolean initialized;

    static int[][] collisionData;
    private static byte[] footFrames;

    private static byte[] levelBytes;
    public static GameObject activeUnit;
    public static int pickupCount;
    public static int recordCount;

    private static boolean allowPause;
    private static boolean bonusLevel;
    private static boolean finished;
    private static Display display;
    private static MIDlet midlet;
    private static Hashtable keyCodeMap;
    private static Random random;
    private static int[] sineTable;

    /**
     * Must stay declared before the angle fields, because static initializers run in order. With
     * 256 here, angle90, angle180, angle270 and angle360 become 64, 128, 192 and 256. The mask in
     * sine needs angle360 to be a power of two.
     */
    private static int tableSize = 256;
    private static int angle90 = degreesToIndex(90);
    private static int angle180 = degreesToIndex(180);
    private static int angle270 = degreesToIndex(270);
    private static int angle360 = degreesToIndex(360);

    /**
     * Read state shared by the resource helpers: the open path, its stream, and the byte position
     * within that stream. Then the header's end entry, the block count and each block's first
     * entry index. Last come the current block's offset table and index, and a scratch buffer for
     * skipping.
     */
    private static String currentPath;
    private static InputStream resourceStream;
    private static int streamOffset;
    private static short blockEnd;
    private static int[] decodedInts;
    private static short blockCount;
    private static short[] blockOffsets;
    private static int blockIndex;
    private static byte[] skipBuffer;

    /**
     * Bytes consumed by readObject; readObjectAt adds them to streamOffset because readObject
     * reads the stream directly.
     */
    private static int objectBytesRead = 0;
    /**
     * Held only while loadRecord runs; closeRecordStore sets it back to null.
     */
    private static RecordStore recordStore;
    /**
     * Determines whether two integers have the same sign using bit manipulation.
     * @param a First integer
     * @param b Second integer
     * @return true if both integers have the same sign, false otherwise
     */
    private static boolean sameSign(int a, int b) {
        // XOR sets the sign bit only when the signs differ. Zero counts as non-negative, so
        // sameSign(0, -1) is false.
        return (a ^ b) >= 0;
    }

    /**
     * Generates a non-negative random number below the given bound.
     * @param min Not used
     * @param max Upper bound (exclusive)
     * @return Random integer from 0 below max, or 0 when max is 0
     */
    private static int nextRandom(int min, int max) {
        // A zero bound returns 0 rather than dividing by zero. A negative draw is negated so the
        // remainder is non-negative, e.g. -7 with max 5 gives 2.
        if (max != 0) {
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }
            return value % max;
        }
        return max;
    }

    /**
     * Converts angle from degrees to internal table index.
     * @param degrees Angle in degrees (0-360)
     * @return Corresponding table index
     */
    static int degreesToIndex(int degrees) {
        // Scales to a 256-step circle with integer division, e.g. 90 degrees gives 90*256/360 =
        // 64, and 45 gives 32.
        return (degrees * tableSize) / 360;
    }
    /**
     * Computes cosine using sine table with phase shift.
     * @param index Angle index in internal table format
     * @return Cosine value from the lookup table
     */
    static int cosine(int index) {
        // Uses cos(x) = sin(quarter turn - x) on table indexes, so cosine(0) reads sine(64).
        return sine(angle90 - index);
    }

    /**
     * Computes sine using lookup table with symmetry handling.
     * @param index Angle index in internal table format
     * @return Sine value from the lookup table
     */
    static int sine(int index) {
        // A negative index is made positive, then masked into 0..255; e.g. -300 becomes 300, then
        // 44.
        if (index < 0) {
            index = -index;
        }
        index &= (angle360 - 1);
        
        // The table is read only at indexes 0 to 64, and the other quarters mirror into it. For
        // example, index 100 returns -sineTable[28], index 150 returns -sineTable[22] and index
        // 200 returns sineTable[56].
        if (index <= angle90) {
            return sineTable[index];
        } else if (index < angle180) {
            return -sineTable[angle180 - index];
        } else if (index <= angle270) {
            return -sineTable[index - angle180];
        } else {
            return sineTable[angle360 - index];
        }
    }

    /**
     * Computes cotangent from the sine table.
     * @param index Angle index in internal table format
     * @return Cotangent value scaled by 256, or MAX_VALUE where the sine is zero
     */
    private static int cotangent(int index) {
        int sinVal = sine(index);
        // Where the sine value is zero, MAX_VALUE is returned instead of dividing.
        if (sinVal == 0) {
            return Integer.MAX_VALUE;
        }
        // Shifting the cosine left by 8 scales the quotient by 256, which keeps fraction bits in
        // integer math.
        return (cosine(index) << 8) / sinVal;
    }

    /**
     * Linear search for the angle whose cotangent range holds the target.
     * @param start Starting index
     * @param end Ending index
     * @param target Target cotangent, scaled by 256
     * @return Matching index for the given ratio
     */
    private static int findIndexForRatio(int start, int end, int target) {
        // Returns the first index whose cotangent is at most the target while the next one's is
        // greater. Each step calls sine and cosine twice through cotangent.
        for (int index = start; index < end; index++) {
            if (cotangent(index) <= target && target < cotangent(index + 1)) {
                return index;
            }
        }

        // With no match, a range that starts or ends at the quarter or three-quarter turn returns
        // that angle; otherwise the result is 0.
        if (start == angle90 || end == angle90) {
            return angle90;
        } else if (start == angle270 || end == angle270) {
            return angle270;
        }

        return 0;
    }

    /**
     * Opens the given resource and reads its block header.
     * @param path The path to the resource file
     */
    private static void loadResource(String path) {
        // The same path returns at once and leaves the stream and position untouched; seekTo
        // clears currentPath to force a reread.
        if (currentPath != null && path.compareTo(currentPath) == 0) {
            return;
        }

        // The header is made of little-endian unsigned shorts: the end entry index, the block
        // count, then the first entry index of each block.
        closeStream();
        currentPath = path;
        resourceStream = openStream(path);

        blockEnd = (short) readUnsignedShort();
        blockCount = (short) readUnsignedShort();
        blockOffsets = new short[blockCount];

        for (int i = 0; i < blockCount; i++) {
            blockOffsets[i] = (short) readUnsignedShort();
        }

        // Starts at block 0, whose offset table follows the header in the main file.
        blockIndex = 0;
        loadBlock();
    }

    /**
     * Opens a resource stream from the specified path.
     * @param path The path to the resource
     * @return InputStream for the resource
     */
    private static InputStream openStream(String path) {
        return (path.getClass()).getResourceAsStream(path);
    }

    /**
     * Reads the entry offset table of the current block.
     */
    private static void loadBlock() {
        int size;
        // Entry count of the block: the distance to the next block's first entry, or to blockEnd
        // for the last block. Example: offsets {0, 10} with blockEnd 25 give 10 entries for block
        // 0 and 15 for block 1.
        if (blockIndex == blockCount - 1) {
            size = blockEnd - blockOffsets[blockIndex];
        } else {
            size = blockOffsets[blockIndex + 1] - blockOffsets[blockIndex];
        }

        // One int more than there are entries, so entry i spans decodedInts[i] to decodedInts[i+1]
        // and its length is their difference.
        int integerCount = size + 1;
        decodedInts = new int[integerCount];

        for (int i = 0; i < integerCount; i++) {
            int b0 = readUnsignedByte() & 0xFF;
            int b1 = readUnsignedByte() & 0xFF;
            int b2 = readUnsignedByte() & 0xFF;
            int b3 = readUnsignedByte() & 0xFF;

            decodedInts[i] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        }
    }

    /**
     * Closes the current resource stream.
     */
    private static void closeStream() {
        // Close errors are swallowed, and the stream is dropped either way.
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
                // Ignore
            }
            resourceStream = null;
        }
        // The position restarts at 0, since any stream opened next starts at its first byte.
        streamOffset = 0;
        System.gc();
    }

    /**
     * Seeks to the data of the given entry, skipping its first byte.
     * @param position Entry index
     * @return Remaining bytes of the entry
     */
    private static int seekTo(int position) {
        // Scans back from the last block to the one whose first entry is at or below position.
        // With offsets {0, 10}, entry 12 gives block 1 and local index 2.
        int targetBlock = blockCount - 1;
        while (targetBlock >= 0 && blockOffsets[targetBlock] > position) {
            targetBlock--;
        }

        // Changing block reopens the file. Block 0 lives in the main path and is reloaded through
        // loadResource, with currentPath cleared to get past its same-path check. Block k lives in
        // path.k, whose offset table loadBlock reads first.
        if (blockIndex != targetBlock) {
            blockIndex = targetBlock;
            closeStream();

            if (blockIndex == 0) {
                String temp = currentPath;
                currentPath = null;
                loadResource(temp);
            } else {
                resourceStream = openStream(currentPath + "." + blockIndex);
                loadBlock();
            }
        } else if (resourceStream == null) {
            if (blockIndex == 0) {
                String temp = currentPath;
                currentPath = null;
                loadResource(temp);
            } else {
                resourceStream = openStream(currentPath + "." + blockIndex);
            }
        }

        position -= blockOffsets[blockIndex];

        // Offsets count from the start of the block's stream, because a reopened stream is skipped
        // forward by the full offset.
        int offset = decodedInts[position];
        int remaining = decodedInts[position + 1] - decodedInts[position];

        // Streams read only forward. Going back reopens the stream and skips the absolute offset,
        // while going forward skips only the gap from streamOffset.
        if (streamOffset != offset) {
            if (streamOffset > offset) {
                closeStream();
                if (blockIndex == 0) {
                    resourceStream = openStream(currentPath);
                } else {
                    resourceStream = openStream(currentPath + "." + blockIndex);
                }
            } else {
                offset -= streamOffset;
            }
            skipBytes(offset);
        }

        // The entry's first byte is read and dropped, so callers get only the bytes after it, and
        // the count is one less.
        if (remaining > 0) {
            readUnsignedByte();
            --remaining;
        }

        return remaining;
    }

    /**
     * Reads the data of the given entry.
     * @param position Entry index
     * @return Byte array containing the read data
     */
    private static byte[] readBytes(int position) {
        // seekTo leaves the stream at the entry's data, so the array is sized to exactly the bytes
        // that remain.
        int count = seekTo(position);
        byte[] data = new byte[count];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Skips a specified number of bytes in the stream.
     * @param count Number of bytes to skip
     */
    private static void skipBytes(int count) {
        // Skipping reads through a shared 256-byte scratch buffer in chunks, and readFully
        // advances streamOffset by the count; e.g. 600 bytes are read as 256, 256 and 88.
        if (count == 0) {
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }

        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Reads a byte from the stream.
     * @return Byte value (0-255), -1 at end of stream, or 0 on error
     */
    private static int readUnsignedByte() {
        // Errors are swallowed and return 0. streamOffset still advances by one, so the position
        // stays in step with the bytes requested.
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
            // Ignore
        }
        ++streamOffset;
        return value;
    }

    /**
     * Reads an unsigned short from the stream.
     * @return Unsigned short value (0-65535) in little-endian order
     */
    private static int readUnsignedShort() {
        int b0 = readUnsignedByte() & 0xFF;
        int b1 = readUnsignedByte() & 0xFF;
        return b0 | (b1 << 8);
    }

    /**
     * Reads all required bytes from the stream, always filling from index 0.
     * @param data Destination array
     * @param offset Not used
     * @param length Number of bytes to read
     * @return Bytes read
     */
    private static int readFully(byte[] data, int offset, int length) {
        // Loops because read may return fewer bytes than asked for.
        int position = 0;
        int remaining = length;

        try {
            while (remaining > 0) {
                int read = resourceStream.read(data, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
            // Ignore
        }

        // Advances by the requested length whatever read returned, matching what seekTo counts on.
        streamOffset += length;
        return length;
    }

    /**
     * Reads an object from the given entry.
     * @param position Entry index
     * @return The read Object
     */
    private static Object readObjectAt(int position) {
        // The count from seekTo is ignored, because readObject stops on its own using the type and
        // length tags.
        seekTo(position);
        // Reset so the count covers only this object.
        objectBytesRead = 0;

        Object obj = readObject(resourceStream);
        streamOffset += objectBytesRead;

        return obj;
    }

    /**
     * Writes a byte to a byte array.
     * @param array Destination byte array
     * @param offset Current offset
     * @param value Byte value to write
     * @return New offset
     */
    private static int writeByte(byte[] array, int offset, byte value) {
        // Returns the offset after the byte, so writes can be chained.
        array[offset++] = value;
        return offset;
    }

    /**
     * Writes an integer to a byte array in little-endian order.
     * @param array Destination byte array
     * @param offset Current offset
     * @param value Integer value to write
     * @return New offset
     */
    private static int writeInt(byte[] array, int offset, int value) {
        // Low byte first. The cast keeps only the low 8 bits, so >> and >>> give the same last
        // byte; readInt reverses this layout.
        array[offset++] = (byte) value;
        array[offset++] = (byte) (value >>> 8);
        array[offset++] = (byte) (value >>> 16);
        array[offset++] = (byte) (value >> 24);
        return offset;
    }

    /**
     * Reads a short from a byte array in little-endian order.
     * @param array Source byte array
     * @param offset Starting offset
     * @return Short value
     */
    private static short readShort(byte[] array, int offset) {
        // Masking stops each byte from sign-extending before they are combined. The short cast
        // restores the sign, so bytes FF FF give -1.
        int b0 = array[offset++] & 0xFF;
        int b1 = array[offset] & 0xFF;
        return (short) (b0 | (b1 << 8));
    }

    /**
     * Reads an integer from a byte array in little-endian order.
     * @param array Source byte array
     * @param offset Starting offset
     * @return Integer value
     */
    private static int readInt(byte[] array, int offset) {
        int b0 = array[offset++] & 0xFF;
        int b1 = array[offset++] & 0xFF;
        int b2 = array[offset++] & 0xFF;
        int b3 = array[offset] & 0xFF;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * Reads a serialized object from the input stream.
     * @param input Source InputStream
     * @return Deserialized object (byte[], short[], int[], a nested array of these, or null)
     */
    private static Object readObject(InputStream input) {
        Object result = null;

        try {
            // The tag's high nibble is the element type and its low three bits the shape. Bit 3
            // picks a two-byte length over a one-byte one. Example: 0x12 is an int[] of type 1
            // with a one-byte length.
            int flags = readByteCounted(input);
            int type = flags >> 4;
            int dimension = flags & 0x7;

            int length;
            if ((flags & 0x8) != 0) {
                length = readUnsignedShortFrom(input);
            } else {
                length = readByteCounted(input);
            }

            switch (dimension) {
                // The type is ignored here, and each element takes one byte.
                case 0: // byte[]
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        bytes[i] = (byte) readByteCounted(input);
                    }
                    result = bytes;
                    break;

                case 1: // short[]
                    short[] shorts = new short[length];
                    // Type 0 stores one signed byte per element, extended through the byte cast;
                    // any other type reads a two-byte little-endian value.
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (byte) readByteCounted(input);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) readUnsignedShortFrom(input);
                        }
                    }
                    result = shorts;
                    break;

                case 2: // int[]
                    int[] ints = new int[length];
                    // Type 0 reads signed bytes, type 1 signed shorts, and any other type
                    // four-byte little-endian ints.
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (byte) readByteCounted(input);
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (short) readUnsignedShortFrom(input);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            int b0 = readByteCounted(input) & 0xFF;
                            int b1 = readByteCounted(input) & 0xFF;
                            int b2 = readByteCounted(input) & 0xFF;
                            int b3 = readByteCounted(input) & 0xFF;
                            ints[i] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
                        }
                    }
                    result = ints;
                    break;

                // Shapes 3 to 7 hold arrays of arrays. The low two bits pick byte, short or int,
                // with 3 also meaning int. Type 2 gives one more array level and other types give
                // two. Example: 0x2B has type 2, a two-byte length and shape 3, so it builds
                // int[length][].
                default: // nested arrays
                    Object[] objects = null;
                    switch (dimension & 0x3) {
                        case 0: // byte[][] or byte[][][]
                            if (type == 2) {
                                objects = new byte[length][];
                            } else {
                                objects = new byte[length][][];
                            }
                            break;

                        case 1: // short[][] or short[][][]
                            if (type == 2) {
                                objects = new short[length][];
                            } else {
                                objects = new short[length][][];
                            }
                            break;

                        default: // int[][] or int[][][]
                            if (type == 2) {
                                objects = new int[length][];
                            } else {
                                objects = new int[length][][];
                            }
                            break;
                    }

                    // Each element carries its own tag and is read recursively; a child that fails
                    // comes back null.
                    for (int i = 0; i < length; i++) {
                        objects[i] = readObject(input);
                    }
                    result = objects;
                    break;
            }
        } catch (Exception e) {
            // Ignore
        }

        // Any exception at this level, including a child array of the wrong type, leaves result
        // null, because result is assigned only after reading ends.
        return result;
    }

    /**
     * Reads a byte from the input stream and tracks the byte count.
     * @param input Source InputStream
     * @return Byte value (0-255) or -1 at end of stream
     * @throws IOException If an I/O error occurs
     */
    private static int readByteCounted(InputStream input) throws IOException {
        int value = input.read();
        // End of stream (-1) is not counted, so objectBytesRead covers only bytes actually read.
        if (value >= 0) {
            objectBytesRead++;
        }
        return value;
    }

    /**
     * Reads a 16-bit unsigned short from the input stream.
     * @param input Source InputStream
     * @return Unsigned short value (0-65535) in little-endian order
     * @throws IOException If an I/O error occurs
     */
    private static int readUnsignedShortFrom(InputStream input) throws IOException {
        int b0 = readByteCounted(input) & 0xFF;
        int b1 = readByteCounted(input) & 0xFF;
        return b0 | (b1 << 8);
    }

    /**
     * Closes the current record store.
     */
    private static void closeRecordStore() {
        // Does nothing when no store is open, so it can run after a failed open.
        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Ignore
        }
        recordStore = null;
    }

    /**
     * Opens a record store with the specified name, creating it if needed.
     * @param name Name of the record store to open
     * @throws RecordStoreException If the record store cannot be opened
     */
    private static void openRecordStore(String name) throws RecordStoreException {
        // Passing true creates the store when it does not exist yet.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Loads a record from the record store by index 1.
     * @param name Name of the record store
     * @return Byte array containing the record data, or null if not found
     */
    private static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            // The local count shadows the recordCount field, which this method leaves unchanged.
            // RecordStore IDs start at 1, so ID 1 is the first record added.
            final int recordCount = recordStore.getNumRecords();
            if (recordCount > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            // A failed open or read yields null, the same result as an empty store.
            data = null;
        }

        // Runs on every path, so the recordStore field is always null after this call.
        closeRecordStore();
        return data;
    }

}
