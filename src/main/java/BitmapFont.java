/*
 * Parses a packed sheet of frames, glyphs and characters from a byte array, draws them through a
 * shared Graphics, lays out and wraps byte text, and keeps one static least-recently-used cache of
 * decoded frame images shared by every instance. loadData fills the per-instance tables; images
 * are then made either at once by load and buildImages, or frame by frame in drawFrame, which
 * decodes palette pixels and registers the result in the cache. Drawing runs from character to
 * glyph, through nested glyph parts, down to frames, with anchor bit 1 mirroring x offsets and bit
 * 2 mirroring y offsets. The measure methods run the same path with the static measuring flag set,
 * so that drawFrame only widens static bounds. Layout results sit in static arrays, so layout and
 * draw calls must not interleave, and setGraphics must run before any real draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
   /**
    * Budget for cacheBytes, counted in pixels (width times height of each cached image); drawFrame
    * evicts from the head until a new frame fits.
    */
   static int cacheLimit = 75000;
   /**
    * Target for real drawing; drawFrame also reads its clip to skip frames that fall wholly
    * outside it.
    */
   public static Graphics graphics;
   /**
    * Indexed by transform & 7 to give the transform argument for Graphics.drawRegion; drawFrame
    * bypasses index 0 and calls drawImage.
    */
   private static int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};
   /**
    * Width of the widest line from the last layoutText, which is what getTextWidth returns.
    */
   static int maxLineWidth;
   /**
    * After layoutText, the text height: each newline adds one and a half line heights, and the
    * last half gap is taken off again. With a line height of 10, two lines give 15 + 15 - 5 = 20.
    */
   static int lineY;
   /**
    * Number of filled entries in itemX, itemY and itemChar. When layout stops for skipLines, it is
    * charIdx + 1, so that callers can add spaceCount and step a byte offset past the newline.
    */
   private static int itemCount;
   /**
    * Holds the tallest glyph height, as given by measureHeight, seen during the last layoutText.
    */
   private static int maxCharWidth;
   /**
    * itemX, itemY and itemChar are parallel arrays of 320 entries, so one layout can place at most
    * 320 items.
    */
   private static short[] itemX = new short[320];
   private static short[] itemY = new short[320];
   /**
    * A value of 0 or below is a palette-set switch stored as the negated control byte; a positive
    * value is a glyph index.
    */
   private static short[] itemChar = new short[320];
   /**
    * Layout copies the caller's bytes here because wrapping overwrites break points with newlines;
    * len must not exceed 320.
    */
   private static byte[] textBuffer = new byte[320];
   /**
    * When true, every byte becomes a break point, not only spaces; wrapAndDraw resets it to false
    * after each completed draw.
    */
   static boolean allowBreak = false;
   /**
    * Maps each text byte above 32 to a glyph index; it must be assigned before text containing
    * such bytes is laid out.
    */
   static byte[] charMap;
   /**
    * Lines layoutText still has to pass over; each newline reached while it is positive decrements
    * it and ends the layout with false.
    */
   private static int skipLines;
   /**
    * Set to false when a height limit stopped layout before the final newline.
    */
   private static boolean atEnd = true;
   /**
    * Spaces met by layout. Spaces take no item slot, so callers add this to itemCount to turn
    * items into bytes consumed.
    */
   private static int spaceCount;
   /**
    * Shared decode output returned by decodeFrame. A frame's width times height must fit in 3072
    * entries, and each decode overwrites the previous one, so an image must be created from it
    * before the next decode.
    */
   private static int[] pixelBuffer = new int[3072];
   private int frameCount;
   /**
    * Source position of each frame inside the single sheet image; it is read only when the sheet
    * is built from the template (flag bit 29).
    */
   private byte[] frameOffsetX;
   private byte[] frameOffsetY;
   /**
    * Frame sizes in pixels, read unsigned. Frame 0 also supplies the line height and the width of
    * a space for text layout.
    */
   byte[] glyphWidth;
   private byte[] glyphHeight;
   /**
    * Number of parts per glyph; framePartStart holds the prefix sums of these counts, so glyph g's
    * parts run from framePartStart[g].
    */
   private byte[] framePartCount;
   short[] framePartStart;
   /**
    * Per part, the frame or nested glyph it draws; partFlags bit 16 picks which, and its low 4
    * bits are XORed into the anchor.
    */
   byte[] partGlyph;
   byte[] partOffsetX;
   byte[] partOffsetY;
   private byte[] partFlags;
   /**
    * Number of entries each character owns in the charGlyph, charSubIndex, charAnchorX,
    * charAnchorY and charFlags arrays; charStart holds the prefix sums.
    */
   private byte[] charAdvance;
   private short[] charStart;
   byte[] charGlyph;
   private byte[] charSubIndex;
   private byte[] charAnchorX;
   private byte[] charAnchorY;
   byte[] charFlags;
   /**
    * 32-bit mode word. Bit 24 selects palette-decoded frames and bit 29 selects a single sheet
    * image per palette set built from a template.
    */
   private int flags;
   /**
    * Always allocated with 10 slots; only the first setCount are filled.
    */
   private int[][] palettes;
   /**
    * Per-set records that buildImages splices into the pixelData template to make that set's sheet
    * image.
    */
   private byte[][] rawFrames;
   int setCount;
   private int colorsPerPalette;
   /**
    * Palette set used by decodeFrame, by buildImages and for choosing images when drawing; text
    * control bytes switch it temporarily.
    */
   int currentSet;
   /**
    * True once any palette entry is not fully opaque; passed to createRGBImage so alpha is
    * processed only when needed.
    */
   private boolean hasTransparency;
   /**
    * Selects the pixel decoder in decodeFrame.
    */
   private short compression;
   /**
    * Used only by the run-length scheme: the low indexShift bits of a byte are the palette index
    * and the rest is the repeat count.
    */
   private int indexMask;
   private int indexShift;
   /**
    * In palette mode, every frame's encoded stream concatenated; in template mode, the buffer that
    * each set's image is decoded from.
    */
   private byte[] pixelData;
   /**
    * Offset of each frame's stream in pixelData, stored as a short but read unsigned, so offsets
    * up to 65535 work.
    */
   private short[] frameDataStart;
   /**
    * Indexed by set and then by frame in palette mode; in template mode each set has a single
    * sheet image at index 0.
    */
   private Image[][] images;
   /**
    * Per set and frame, the cache slot holding that frame's image, read unsigned; 0 means not
    * cached, since slot 0 is never handed out.
    */
   private byte[][] cacheSlots;
   // LRU list of cached frame images, linked through cachePrev/cacheNext
   private static BitmapFont[] cacheOwners = new BitmapFont[170];
   /**
    * The frame index is kept in the low 8 bits and the set in bits 8 to 11, while the top 4 bits
    * are preserved; set 2, frame 7 is stored as 0x207.
    */
   private static short[] cacheKeys = new short[170];
   /**
    * The head is the least recently used slot and is evicted first; moveToFront relinks a used
    * slot at the tail.
    */
   private static int[] cachePrev = new int[170];
   private static int[] cacheNext = new int[170];
   private static int cacheCount;
   /**
    * Pixel total of cached images, compared against cacheLimit.
    */
   static int cacheBytes;
   /**
    * Both ends start at slot 1, so slot 0 stays free and cacheSlots can use 0 as not cached.
    */
   private static int cacheTail = 1;
   private static int cacheHead = 1;
   /**
    * When 1, drawFrame only widens the bounds fields instead of drawing; the measure methods set
    * it and clear it around a draw call.
    */
   static int measuring = 0;
   private static int boundsMinX;
   private static int boundsMinY;
   private static int boundsMaxX;
   private static int boundsMaxY;

   /**
    * Reads the sheet in a fixed order: an optional frame source table, frame sizes, parts, glyph
    * part counts, character entries, character entry counts, the mode word, and then the palette
    * or template data for the modes it enables. Ends with a garbage-collection request.
    */
   final void loadData(byte[] data, int pos) {
      int format = data[0];
      int countLo = data[1] & 255;
      int countHi = data[2] & 255;
      pos += 3;
      // Counts are 16-bit little-endian; bytes 2 and 1 of 0x01 and 0x2C give 300.
      int count = countLo + (countHi << 8);
      this.frameCount = count;
      if (count > 0) {
         // Only format 1 carries the source positions used when frames are cut from one sheet
         // image.
         if (format == 1) {
            this.frameOffsetX = new byte[count];
            this.frameOffsetY = new byte[count];
            System.arraycopy(data, 3, this.frameOffsetX, 0, count);
            pos = 3 + count;
            System.arraycopy(data, pos, this.frameOffsetY, 0, count);
            pos += count;
         }

         this.glyphWidth = new byte[count];
         this.glyphHeight = new byte[count];
         System.arraycopy(data, pos, this.glyphWidth, 0, count);
         pos += count;
         System.arraycopy(data, pos, this.glyphHeight, 0, count);
         pos += count;
      }

      // Part records follow as four parallel byte arrays, each holding lo bytes.
      int lo = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      if (lo > 0) {
         this.partGlyph = new byte[lo];
         this.partOffsetX = new byte[lo];
         this.partOffsetY = new byte[lo];
         this.partFlags = new byte[lo];
         System.arraycopy(data, pos, this.partGlyph, 0, lo);
         pos += lo;
         System.arraycopy(data, pos, this.partOffsetX, 0, lo);
         pos += lo;
         System.arraycopy(data, pos, this.partOffsetY, 0, lo);
         pos += lo;
         System.arraycopy(data, pos, this.partFlags, 0, lo);
         pos += lo;
      }

      lo = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      if (lo > 0) {
         this.framePartCount = new byte[lo];
         this.framePartStart = new short[lo];
         System.arraycopy(data, pos, this.framePartCount, 0, lo);
         pos += lo;
         // Running sum of part counts: counts of 2, 3 and 1 give starts of 0, 2 and 5.
         short partStart = 0;

         for(int i = 0; i < lo; ++i) {
            this.framePartStart[i] = partStart;
            partStart += this.framePartCount[i] & 255;
         }
      }

      lo = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      if (lo > 0) {
         this.charGlyph = new byte[lo];
         this.charSubIndex = new byte[lo];
         this.charAnchorX = new byte[lo];
         this.charAnchorY = new byte[lo];
         this.charFlags = new byte[lo];
         System.arraycopy(data, pos, this.charGlyph, 0, lo);
         pos += lo;
         System.arraycopy(data, pos, this.charSubIndex, 0, lo);
         pos += lo;
         System.arraycopy(data, pos, this.charAnchorX, 0, lo);
         pos += lo;
         System.arraycopy(data, pos, this.charAnchorY, 0, lo);
         pos += lo;
         System.arraycopy(data, pos, this.charFlags, 0, lo);
         pos += lo;
      }

      lo = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      if (lo > 0) {
         this.charAdvance = new byte[lo];
         this.charStart = new short[lo];
         System.arraycopy(data, pos, this.charAdvance, 0, lo);
         pos += lo;
         // Advances are summed unsigned, as getCharWidth reads them.
         short charOffset = 0;

         for(int i = 0; i < lo; ++i) {
            this.charStart[i] = charOffset;
            charOffset += this.charAdvance[i] & 255;
         }
      }

      // Two bytes are skipped before the mode word.
      ++pos;
      ++pos;
      // The four bytes are assembled little-endian into a 32-bit value.
      this.flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
      if ((this.flags & 16777216) != 0) {
         short typeHint = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         this.setCount = data[pos++] & 255;
         this.colorsPerPalette = data[pos++] & 255;
         // A byte cannot hold 256, so 0 stands for a full 256-colour palette.
         if (this.colorsPerPalette == 0) {
            this.colorsPerPalette = 256;
         }

         this.palettes = new int[10][];

         for(int i = 0; i < this.setCount; ++i) {
            this.palettes[i] = new int[this.colorsPerPalette];
            int low;
            if (typeHint == -30584) {
               // 32-bit ARGB entries
               for(int j = 0; j < this.colorsPerPalette; ++j) {
                  low = data[pos++] & 255;
                  int argb;
                  if (((argb = low + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) & -16777216) != -16777216) {
                     this.hasTransparency = true;
                  }

                  this.palettes[i][j] = argb;
               }
            } else if (typeHint == 25861) {
               // 16-bit RGB565 entries, 63519 marks the transparent color
               for(int j = 0; j < this.colorsPerPalette; ++j) {
                  low = data[pos++] & 255;
                  int color = low + ((data[pos++] & 255) << 8);
                  int alpha = -16777216;
                  if (color == 63519) {
                     alpha = 0;
                     this.hasTransparency = true;
                  }

                  // Expands 5-6-5 bits into 8-bit channels without filling the low bits; 2016
                  // (pure green) becomes 0xFF00FC00.
                  this.palettes[i][j] = alpha | (color & 63488) << 8 | (color & 2016) << 5 | (color & 31) << 3;
               }
            }
         }

         this.compression = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         if (this.compression == 25840) {
            // Counts the bits needed for colorsPerPalette - 1: for 16 colours the loop runs 4
            // times, giving indexShift 4 and indexMask 15.
            int bits = this.colorsPerPalette - 1;
            this.indexMask = 1;

            for(this.indexShift = 0; bits != 0; ++this.indexShift) {
               bits >>= 1;
               this.indexMask <<= 1;
            }

            --this.indexMask;
         }

         // Frame streams are stored as a 2-byte length followed by the data. A first pass only
         // sums the lengths to size pixelData and record each offset, and a second pass copies the
         // data.
         if (this.frameCount > 0) {
            this.frameDataStart = new short[this.frameCount];
            int totalLen = 0;
            int scan = pos;

            int size;
            for(int f = 0; f < this.frameCount; ++f) {
               size = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
               this.frameDataStart[f] = (short)totalLen;
               scan += size;
               totalLen += size;
            }

            this.pixelData = new byte[totalLen];

            for(int f = 0; f < this.frameCount; ++f) {
               size = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
               System.arraycopy(data, pos, this.pixelData, this.frameDataStart[f] & '\uffff', size);
               pos += size;
            }
         }
      }

      if ((this.flags & 536870912) != 0) {
         this.setCount = data[pos++] & 255;
         this.colorsPerPalette = data[pos++] & 255;
         if (this.colorsPerPalette == 0) {
            this.colorsPerPalette = 256;
         }

         int frameDataSize = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         // The template is laid out as a 41-byte head, a stride-sized palette area, 8 bytes,
         // colorsPerPalette bytes of per-set data, 4 bytes, and then the shared frame data;
         // pixelOff and paletteOff are where the 8-byte block and the frame data begin.
         int stride = this.colorsPerPalette * 3 + 4;
         int pixelOff = 33 + this.colorsPerPalette * 3 + 12;
         int paletteOff = pixelOff + this.colorsPerPalette + 12;
         int totalSize = paletteOff + frameDataSize;
         this.pixelData = new byte[totalSize];
         System.arraycopy(data, pos, this.pixelData, 0, 33 + 8);
         pos += 41;
         System.arraycopy(data, pos, this.pixelData, pixelOff, 8);
         pos += 8;
         System.arraycopy(data, pos, this.pixelData, paletteOff, frameDataSize);
         pos += frameDataSize;
         this.rawFrames = new byte[this.setCount][];

         int size;
         for(int i = 0; i < this.setCount; ++i) {
            // Each set's record is a stride-sized palette area, a number of data bytes given by
            // the count byte, and 4 trailing bytes.
            size = stride + (data[pos++] & 255) + 4;
            this.rawFrames[i] = new byte[size];
            System.arraycopy(data, pos, this.rawFrames[i], 0, size);
            pos += size;
         }

         this.images = new Image[this.setCount][];

         for(int i = 0; i < this.setCount; ++i) {
            System.arraycopy(this.rawFrames[i], 0, this.pixelData, 41, stride);
            pos = 41 + stride;
            pos += 8;
            size = this.rawFrames[i].length - stride - 4;
            System.arraycopy(this.rawFrames[i], stride, this.pixelData, pos, size);
            pos += size;

            // Pads the per-set area with 0xFF so that it always fills colorsPerPalette bytes and
            // the following offsets stay fixed.
            for(int j = size; j < this.colorsPerPalette; ++j) {
               this.pixelData[pos++] = -1;
            }

            System.arraycopy(this.rawFrames[i], stride + size, this.pixelData, pos, 4);
            this.images[i] = new Image[1];
            // The whole template, now carrying this set's palette and data, is decoded by the
            // platform into the set's sheet image.
            this.images[i][0] = Image.createImage(this.pixelData, 0, totalSize);
         }

         // The template and raw records stay, so buildImages can rebuild a released set's image,
         // until releaseRaw drops them.
      }

      System.gc();
   }

   /**
    * Builds images for frames start to end of one set; end -1 means the last frame. A sourceSet of
    * 0 or more shares that set's Image objects instead of decoding, and -1 decodes with the set's
    * own palette.
    */
   final void buildImages(int set, int start, int end, int sourceSet) {
      if (this.frameCount != 0) {
         if (end == -1) {
            end = this.frameCount - 1;
         }

         if (this.images == null) {
            this.images = new Image[this.setCount][];
         }

         if ((this.flags & 16777216) != 0) {
            if (this.images[set] == null) {
               this.images[set] = new Image[this.frameCount];
            }

            if (sourceSet >= 0) {
               for(int i = start; i <= end; ++i) {
                  this.images[set][i] = this.images[sourceSet][i];
               }
            } else {
               int savedSet = this.currentSet;
               // decodeFrame reads palettes[currentSet], so the target set is made current for the
               // loop and restored afterwards.
               this.currentSet = set;
               System.gc();

               for(int i = start; i <= end; ++i) {
                  int frameW = this.glyphWidth[i] & 255;
                  int frameH = this.glyphHeight[i] & 255;
                  int[] rgbBuf;
                  // Empty frames and frames whose data or palette is gone stay null and are
                  // skipped by drawFrame.
                  if (frameW > 0 && frameH > 0 && (rgbBuf = this.decodeFrame(i, 0)) != null) {
                     this.images[set][i] = Image.createRGBImage(rgbBuf, frameW, frameH, true);
                  }
               }

               System.gc();
               this.currentSet = savedSet;
            }
         }

         if ((this.flags & 536870912) != 0) {
            try {
               if (this.images[set] == null) {
                  this.images[set] = new Image[1];
               }

               // The set's record is spliced into the template as loadData does it.
               int stride = 4 + this.colorsPerPalette * 3;
               // The set's data length is its record size minus the palette area and the 4
               // trailing bytes.
               int size = this.rawFrames[set].length - stride - 4;
               System.arraycopy(this.rawFrames[set], 0, this.pixelData, 41, stride);
               System.arraycopy(this.rawFrames[set], stride, this.pixelData, 49 + stride, size);
               int pos = 49 + stride + size;

               for(int j = size; j < this.colorsPerPalette; ++j) {
                  this.pixelData[pos++] = -1;
               }

               System.arraycopy(this.rawFrames[set], stride + size, this.pixelData, pos, 4);
               Image img = Image.createImage(this.pixelData, 0, this.pixelData.length);
               this.images[set][0] = img;
            } catch (Exception e) {
            }
         }

         System.gc();
      }
   }

   /**
    * Drops every cache entry this instance owns, for all sets, and then the given set's images.
    */
   final void releaseFrames(int set) {
      this.evictOwned();
      if (this.images != null && this.images.length > set) {
         this.images[set] = null;
         System.gc();
      }
   }

   /**
    * Afterwards, frames that are not yet decoded cannot be decoded, because decodeFrame returns
    * null, and in template mode released sets cannot be rebuilt.
    */
   final void releaseRaw() {
      if ((this.flags & 536870912) != 0) {
         this.rawFrames = null;
      }

      this.pixelData = null;
      this.frameDataStart = null;
      System.gc();
   }

   /**
    * Drops the layout tables and palettes as well, so the instance must not be drawn, measured or
    * used for text afterwards.
    */
   final void releaseData() {
      this.glyphWidth = null;
      this.glyphHeight = null;
      this.framePartCount = null;
      this.framePartStart = null;
      this.partGlyph = null;
      this.partOffsetX = null;
      this.partOffsetY = null;
      this.partFlags = null;
      this.charAdvance = null;
      this.charStart = null;
      this.charGlyph = null;
      this.charSubIndex = null;
      this.charAnchorX = null;
      this.charAnchorY = null;
      this.charFlags = null;
      this.palettes = null;
      this.pixelData = null;
      this.frameDataStart = null;
      this.evictOwned();
   }

   /**
    * Entry partIdx of the character's own run in charSubIndex.
    */
   final int getCharPart(int charIdx, int partIdx) {
      return this.charSubIndex[this.charStart[charIdx] + partIdx] & 255;
   }

   final int getCharWidth(int charIdx) {
      return this.charAdvance[charIdx] & 255;
   }

   final int measureWidth(int frame) {
      // Measures the glyph drawn at the origin with no mirroring. A glyph with no visible frame
      // keeps the starting sentinels and yields -52428800.
      int[] bounds = new int[4];
      this.measureGlyph(bounds, frame, 0, 0, 0);
      return bounds[2] - bounds[0];
   }

   final int measureHeight(int frame) {
      int[] bounds = new int[4];
      this.measureGlyph(bounds, frame, 0, 0, 0);
      return bounds[3] - bounds[1];
   }

   final int measureMinX(int frame) {
      int[] bounds = new int[4];
      this.measureGlyph(bounds, frame, 0, 0, 0);
      return bounds[0];
   }

   final int measureMinY(int frame) {
      int[] bounds = new int[4];
      this.measureGlyph(bounds, frame, 0, 0, 0);
      return bounds[1];
   }

   final int getPartOffsetX(int glyphIdx, int partIdx) {
      return this.partOffsetX[this.framePartStart[glyphIdx] + partIdx];
   }

   final int getPartOffsetY(int glyphIdx, int partIdx) {
      return this.partOffsetY[this.framePartStart[glyphIdx] + partIdx];
   }

   final int getCharGlyph(int charIdx, int partIdx) {
      return this.charGlyph[this.charStart[charIdx] + partIdx] & 255;
   }

   /**
    * Same bounds pass as measureGlyph but starts from a character entry, with smaller sentinels of
    * ±102400.
    */
   final void measureText(int[] bounds, int charIndex, int part, int x, int y, int anchor) {
      boundsMinX = 102400;
      boundsMinY = 102400;
      boundsMaxX = -102400;
      boundsMaxY = -102400;
      measuring = 1;
      this.drawCharAt(charIndex, part, x, y, anchor);
      measuring = 0;
      bounds[0] = boundsMinX;
      bounds[1] = boundsMinY;
      bounds[2] = boundsMaxX;
      bounds[3] = boundsMaxY;
   }

   final void measureGlyph(int[] bounds, int frame, int x, int y, int anchor) {
      boundsMinX = 26214400;
      boundsMinY = 26214400;
      boundsMaxX = -26214400;
      boundsMaxY = -26214400;
      measuring = 1;
      this.drawGlyph(frame, x, y, anchor);
      measuring = 0;
      bounds[0] = boundsMinX;
      bounds[1] = boundsMinY;
      bounds[2] = boundsMaxX;
      bounds[3] = boundsMaxY;
   }

   final void measureFrame(int[] bounds, int frame, int x, int y, int anchor) {
      boundsMinX = 102400;
      boundsMinY = 102400;
      boundsMaxX = -102400;
      boundsMaxY = -102400;
      measuring = 1;
      this.drawFrame(frame, x, y, anchor);
      measuring = 0;
      bounds[0] = boundsMinX;
      bounds[1] = boundsMinY;
      bounds[2] = boundsMaxX;
      bounds[3] = boundsMaxY;
   }

   static void setGraphics(Graphics g) {
      graphics = g;
   }

   final void drawCharAt(int charIndex, int part, int x, int y, int anchor) {
      // Index of this character's entry part in the flattened entry arrays.
      int idx = this.charStart[charIndex] + part;
      int glyph = this.charGlyph[idx] & 255;
      int drawX;
      // Anchor bit 1 mirrors the x offset and bit 2 mirrors the y offset about the given point.
      if ((anchor & 1) != 0) {
         drawX = x - this.charAnchorX[idx];
      } else {
         drawX = x + this.charAnchorX[idx];
      }

      int drawY;
      if ((anchor & 2) != 0) {
         drawY = y - this.charAnchorY[idx];
      } else {
         drawY = y + this.charAnchorY[idx];
      }

      // The entry's low 4 flag bits are XORed into the anchor, so a mirrored entry inside a
      // mirrored draw cancels out.
      this.drawGlyph(glyph, drawX, drawY, anchor ^ this.charFlags[idx] & 15);
   }

   /**
    * Draws each part of a glyph in order, recursing into nested glyphs and ending in drawFrame;
    * the same path serves measuring.
    */
   final void drawGlyph(int glyphIdx, int x, int y, int anchor) {
      int partCount = this.framePartCount[glyphIdx] & 255;

      for(int p = 0; p < partCount; ++p) {
         int partIdx = this.framePartStart[glyphIdx] + p;
         int partAnchor = this.partFlags[partIdx] & 255;
         int glyph = this.partGlyph[partIdx] & 255;
         int drawX;
         int drawY;
         // A nested glyph mirrors itself about its own origin, so only its offset is negated.
         if ((partAnchor & 16) != 0) {
            if ((anchor & 1) != 0) {
               drawX = x - this.partOffsetX[partIdx];
            } else {
               drawX = x + this.partOffsetX[partIdx];
            }

            if ((anchor & 2) != 0) {
               drawY = y - this.partOffsetY[partIdx];
            } else {
               drawY = y + this.partOffsetY[partIdx];
            }
         } else {
            if ((anchor & 1) != 0) {
               // A frame's top-left corner must also move by its size when mirrored. For x 100,
               // offset 3 and width 8, it spans 89 to 97, the mirror of 103 to 111.
               drawX = x - (this.partOffsetX[partIdx] + (this.glyphWidth[glyph] & 255));
            } else {
               drawX = x + this.partOffsetX[partIdx];
            }

            if ((anchor & 2) != 0) {
               drawY = y - (this.partOffsetY[partIdx] + (this.glyphHeight[glyph] & 255));
            } else {
               drawY = y + this.partOffsetY[partIdx];
            }
         }

         // bit 0x10 marks a nested glyph instead of a plain frame
         if ((partAnchor & 16) != 0) {
            this.drawGlyph(glyph, drawX, drawY, anchor ^ partAnchor & 15);
         } else {
            this.drawFrame(glyph, drawX, drawY, anchor ^ partAnchor & 15);
         }
      }

   }

   /**
    * In measuring mode, only widens the static bounds; otherwise draws one frame from the sheet
    * image or from a cached decoded image, decoding and caching it on a miss.
    */
   final void drawFrame(int frame, int drawX, int drawY, int transform) {
      int frameW = this.glyphWidth[frame] & 255;
      int frameH = this.glyphHeight[frame] & 255;
      // Zero-sized frames are neither drawn nor counted in bounds.
      if (frameW <= 0 || frameH <= 0) {
         return;
      }

      if (measuring == 1) {
         if (drawX < boundsMinX) {
            boundsMinX = drawX;
         }

         if (drawY < boundsMinY) {
            boundsMinY = drawY;
         }

         if (drawX + frameW > boundsMaxX) {
            boundsMaxX = drawX + frameW;
         }

         if (drawY + frameH > boundsMaxY) {
            boundsMaxY = drawY + frameH;
         }

      } else {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipW = graphics.getClipWidth();
         int clipH = graphics.getClipHeight();
         // Skips frames lying wholly outside the current clip, before any image is built or
         // decoded.
         if (drawX + frameW >= clipX && drawY + frameH >= clipY && drawX < clipX + clipW && drawY < clipY + clipH) {
            Image img;
            if ((this.flags & 536870912) != 0) {
               // The set's sheet image is built on first use.
               if (this.images == null || this.images[this.currentSet] == null) {
                  this.buildImages(this.currentSet, 0, 0, 0);
               }

               img = this.images[this.currentSet][0];
               switch(measuring) {
               case 0:
                  if (img == null) {
                     return;
                  }

                  // Cuts the frame out of the set's sheet image at its recorded source position.
                  graphics.drawRegion(img, this.frameOffsetX[frame] & 255, this.frameOffsetY[frame] & 255, frameW, frameH, transformMap[transform & 7], drawX, drawY, 0);
                  return;
               }

            } else if ((this.flags & 16777216) != 0) {
               if (this.images == null || this.images[this.currentSet] == null) {
                  img = null;
               } else {
                  img = this.images[this.currentSet][frame];
               }

               if (img == null) {
                  // Cache miss: the frame is decoded with the current set's palette.
                  int[] rgbData = this.decodeFrame(frame, transform);
                  if (rgbData == null) {
                     return;
                  }

                  int needed = frameW * frameH;

                  // Evicts least recently used entries from the head until the new frame's pixels
                  // fit within cacheLimit.
                  while(cacheBytes + needed > cacheLimit) {
                     evictSlot(cacheHead);
                     cacheOwners[cacheHead] = null;
                     if ((cacheHead = cacheNext[cacheHead]) == cacheTail) {
                     }
                  }

                  img = Image.createRGBImage(rgbData, frameW, frameH, this.hasTransparency);
                  if (this.images == null) {
                     this.images = new Image[this.setCount][];
                  }

                  if (this.images[this.currentSet] == null) {
                     this.images[this.currentSet] = new Image[this.frameCount];
                  }

                  this.images[this.currentSet][frame] = img;
                  int wi = this.currentSet;
                  int fi = frame;
                  BitmapFont owner = this;
                  if (cacheSlots == null) {
                     owner.cacheSlots = new byte[this.setCount][];
                  }

                  if (owner.cacheSlots[wi] == null) {
                     owner.cacheSlots[wi] = new byte[owner.frameCount];
                  }

                  cacheBytes += owner.images[wi][fi].getWidth() * owner.images[wi][fi].getHeight();
                  int nextTail;
                  // Three cases: the head slot is free and is reused; the cache has 169 entries,
                  // so the head entry is evicted and its slot moved to the tail; otherwise the
                  // lowest free slot from 1 upwards is appended at the tail.
                  if (cacheOwners[cacheHead] == null) {
                     cacheOwners[cacheHead] = owner;
                     // Clears the old set and frame bits but keeps the top 4 bits of the key.
                     cacheKeys[cacheHead] &= '\uf000';
                     cacheKeys[cacheHead] |= fi;
                     cacheKeys[cacheHead] |= wi << 8;
                  } else if (cacheCount >= 169) {
                     evictSlot(cacheHead);
                     cacheOwners[cacheHead] = owner;
                     cacheKeys[cacheHead] &= '\uf000';
                     cacheKeys[cacheHead] |= fi;
                     cacheKeys[cacheHead] |= wi << 8;
                     owner.moveToFront(cacheHead);
                  } else {
                     for(nextTail = 1; cacheOwners[nextTail] != null; ++nextTail) {
                     }

                     cacheNext[cacheTail] = nextTail;
                     cachePrev[nextTail] = cacheTail;
                     cacheTail = nextTail;
                     cacheOwners[nextTail] = owner;
                     cacheKeys[nextTail] &= '\uf000';
                     cacheKeys[nextTail] |= fi;
                     cacheKeys[nextTail] |= wi << 8;
                  }

                  ++cacheCount;
                  // Slot numbers stay at or below 169, so they fit in a byte read back unsigned.
                  owner.cacheSlots[wi][fi] = (byte)cacheTail;
               } else {
                  int setIdx = this.currentSet;
                  int frameIdx = frame;
                  BitmapFont self = this;
                  // Cache hit: the frame's slot is marked most recently used.
                  if (cacheSlots != null && cacheSlots[setIdx] != null && (cacheSlots[setIdx][frameIdx] & 255) != 0) {
                     self.moveToFront(self.cacheSlots[setIdx][frameIdx] & 255);
                  }
               }

               switch(measuring) {
               case 0:
                  // Transform 0 is drawn with drawImage, and the others through drawRegion and
                  // transformMap.
                  if ((transform & 7) == 0) {
                     graphics.drawImage(img, drawX, drawY, 0);
                  } else {
                     graphics.drawRegion(img, 0, 0, frameW, frameH, transformMap[transform & 7], drawX, drawY, 0);
                  }
               }

            }
         }
      }
   }

   /**
    * Parses a sheet and builds at once the images of the palette sets whose bits are set in sets
    * (-1 asks for all); the other sets are decoded when they are first drawn. Every caller passes
    * mode 1, the only way this version builds images.
    */
   final void load(byte[] data, int pos, int sets, int mode) {
      this.loadData(data, pos);
      if ((this.flags & 16777216) != 0) {
         // Only sets 0 to 7 can be requested, since sets is tested one bit per set for 8 bits.
         for(int set = 0; set < this.setCount && set < 8; ++set) {
            if ((sets >> set & 1) != 0) {
               this.buildImages(set, 0, -1, -1);
            }
         }
      }

   }

   /**
    * Expands one frame's stream into pixelBuffer as ARGB values from the current set's palette.
    * Returns null when pixel data or that palette is missing; an unknown compression code returns
    * the buffer unchanged.
    */
   private int[] decodeFrame(int frame, int transform) {
      if (this.pixelData != null && this.frameDataStart != null) {
         int frameW = this.glyphWidth[frame] & 255;
         int frameH = this.glyphHeight[frame] & 255;
         byte[] srcData = this.pixelData;
         int srcOff = this.frameDataStart[frame] & '\uffff';
         int dstOff = 0;
         int pixelCount = frameW * frameH;
         int[] rgbData = pixelBuffer;
         int[] srcPal;
         if ((srcPal = this.palettes[this.currentSet]) == null) {
            return null;
         } else {
            int opByte;
            if (this.compression == 25840) {
               // low bits hold the palette index, high bits the extra repeat count
               while(dstOff < pixelCount) {
                  opByte = srcData[srcOff++] & 255;
                  // With a mask of 15 and a shift of 4, byte 0x35 gives palette entry 5 repeated 3
                  // + 1 = 4 times.
                  int palIdx = srcPal[opByte & this.indexMask];

                  for(int runLen = opByte >> this.indexShift; runLen-- >= 0; rgbData[dstOff++] = palIdx) {
                  }
               }
            } else if (this.compression == 10225) {
               // values above 127 start a run of the following palette index
               while(dstOff < pixelCount) {
                  // The sequence 0x83, 0x0A gives 3 pixels of entry 10, and the single byte 0x05
                  // gives one pixel of entry 5; 0x80 yields no pixels.
                  if ((opByte = srcData[srcOff++] & 255) > 127) {
                     int palIdx = srcPal[srcData[srcOff++] & 255];

                     for(int j = opByte - 128; j-- > 0; rgbData[dstOff++] = palIdx) {
                     }
                  } else {
                     rgbData[dstOff++] = srcPal[opByte];
                  }
               }
            } else if (this.compression == 5632) {
               // 4 bits per pixel
               while(dstOff < pixelCount) {
                  // The high nibble comes first. Each byte writes two pixels, so an odd pixel
                  // count writes one entry past it.
                  rgbData[dstOff++] = srcPal[srcData[srcOff] >> 4 & 15];
                  rgbData[dstOff++] = srcPal[srcData[srcOff] & 15];
                  ++srcOff;
               }
            } else if (this.compression == 1024) {
               // 2 bits per pixel
               while(dstOff < pixelCount) {
                  // Four pixels per byte, highest bits first.
                  rgbData[dstOff++] = srcPal[srcData[srcOff] >> 6 & 3];
                  rgbData[dstOff++] = srcPal[srcData[srcOff] >> 4 & 3];
                  rgbData[dstOff++] = srcPal[srcData[srcOff] >> 2 & 3];
                  rgbData[dstOff++] = srcPal[srcData[srcOff] & 3];
                  ++srcOff;
               }
            } else if (this.compression == 22018) {
               // 8 bits per pixel
               while(dstOff < pixelCount) {
                  rgbData[dstOff++] = srcPal[srcData[srcOff++] & 255];
               }
            }

            return rgbData;
         }
      } else {
         return null;
      }
   }

   /**
    * Frame 0's height serves as the line height; half of it is the gap layout puts between lines.
    */
   final int getHalfLineHeight() {
      return (this.glyphHeight[0] & 255) >> 1;
   }

   final int getLineHeight() {
      return this.glyphHeight[0] & 255;
   }

   /**
    * Places len bytes into the item arrays. Bytes 0 to 9 are set switches, 32 is a space, 10 ends
    * a line, and other bytes above 32 are glyphs found through charMap. Returns false when
    * skipLines stopped it, and true after the whole text or the height limit.
    */
   final boolean layoutText(byte[] textBytes, int off, int len, int flags, int widthLimit, int heightLimit) {
      maxCharWidth = 0;
      int charIdx = 0;
      System.arraycopy(textBytes, off, textBuffer, 0, len);
      byte[] buf = textBuffer;
      maxLineWidth = 0;
      lineY = 0;
      int xPos = 0;
      int breakX = 0;
      int breakIdx = 0;
      int lineCharStart = 0;
      int wordCharCount = 0;
      int wordTextIdx = 0;

      // An extra newline after the last byte closes the final line so that its alignment and width
      // are applied.
      for(int i = 0; i <= len; ++i) {
         int ch;
         if (i < len) {
            ch = buf[i] & 255;
         } else {
            ch = 10;
         }

         // On overflow, the last break point is rewritten into a newline in the buffer and i is
         // rewound so the next pass starts on it. spaceCount drops because that break point was
         // counted as a space. The breakIdx != wordTextIdx test keeps a single word wider than the
         // limit on its own line instead of breaking at the same spot forever.
         if (widthLimit > 0 && xPos > widthLimit && breakIdx != wordTextIdx) {
            // line too wide: break at the last break point and rescan from there
            xPos = breakX;
            // Drops the items placed after the break point; they are placed again on the new line.
            charIdx = wordCharCount;
            buf[breakIdx] = 10;
            i = breakIdx - 1;
            wordTextIdx = breakIdx;
            --spaceCount;
         } else {
            // Records every position as a possible break, so long runs without spaces can still
            // wrap.
            if (allowBreak) {
               breakIdx = i;
               breakX = xPos;
               wordCharCount = charIdx;
            }

            // Control bytes take an item slot but no width; byte 0 is stored as 0 and so also
            // counts as a set switch.
            if (ch >= 0 && ch <= 9) {
               itemChar[charIdx] = (short)(-ch);
               ++charIdx;
            } else {
               int charIndex;
               if (ch > 32) {
                  charIndex = charMap[ch] & 255;
                  if (this.measureHeight(charIndex) > maxCharWidth) {
                     maxCharWidth = this.measureHeight(charIndex);
                  }

                  itemX[charIdx] = (short)xPos;
                  itemY[charIdx] = (short)lineY;
                  // Each glyph advances by its measured width plus partOffsetX[0], which acts as
                  // letter spacing.
                  xPos += this.measureWidth(charIndex) + this.partOffsetX[0];
                  itemChar[charIdx] = (short)charIndex;
                  ++charIdx;
               } else if (ch == 32) {
                  ++spaceCount;
                  breakIdx = i;
                  breakX = xPos;
                  wordCharCount = charIdx;
                  // A space advances by frame 0's width plus the same spacing, and is remembered
                  // as the latest break point.
                  xPos += (this.glyphWidth[0] & 255) + this.partOffsetX[0];
               } else if (ch == 10) {
                  if (skipLines > 0) {
                     // The newline byte is counted in itemCount. For "ab cd\n", that gives 4 + 1 =
                     // 5 and spaceCount 1, so the caller moves 6 bytes, to just past the newline.
                     itemCount = charIdx + 1;
                     --skipLines;
                     return false;
                  }

                  int origIdx;
                  // Flag 8 shifts the line left by its full width (right alignment) and flag 1 by
                  // half its width (centring): a 40-pixel line moves each x by 20.
                  if ((flags & 8) != 0) {
                     for(origIdx = lineCharStart; origIdx < charIdx; ++origIdx) {
                        itemX[origIdx] -= xPos;
                     }
                  } else if ((flags & 1) != 0) {
                     for(origIdx = lineCharStart; origIdx < charIdx; ++origIdx) {
                        itemX[origIdx] -= xPos >> 1;
                     }
                  }

                  if (xPos > maxLineWidth) {
                     maxLineWidth = xPos;
                  }

                  xPos = 0;
                  lineY += ((this.glyphHeight[0] & 255) >> 1) + (this.glyphHeight[0] & 255);
                  breakIdx = i;
                  breakX = 0;
                  wordTextIdx = i;
                  lineCharStart = charIdx;
                  // The line that reaches the limit is kept, and layout ends; atEnd stays true
                  // only when this was the closing newline.
                  if (heightLimit > 0 && lineY >= heightLimit) {
                     atEnd = i >= len;
                     i = len;
                  }
               }
            }
         }
      }

      itemCount = charIdx;
      // Removes the half gap added after the last line.
      lineY -= (this.glyphHeight[0] & 255) >> 1;
      // Flag 32 moves items up by the full height and flag 2 by half of it.
      if ((flags & 32) != 0) {
         for(int i = 0; i < charIdx; ++i) {
            itemY[i] -= lineY;
         }
      } else if ((flags & 2) != 0) {
         for(int i = 0; i < charIdx; ++i) {
            itemY[i] -= lineY >> 1;
         }
      }

      return true;
   }

   final int getTextWidth(byte[] textBytes) {
      // Flags 3 centre both ways; only maxLineWidth is read back, so alignment does not change the
      // result.
      this.layoutText(textBytes, 0, textBytes.length, 3, -1, -1);
      return maxLineWidth;
   }

   final int getTextHeight(byte[] textBytes, int maxWidth, int maxHeight) {
      // Returns lineY, the wrapped text's height, up to the first line that reaches maxHeight.
      this.layoutText(textBytes, 0, textBytes.length, 17, maxWidth, maxHeight);
      return lineY;
   }

   final int getMaxCharWidth(byte[] textBytes) {
      this.layoutText(textBytes, 0, textBytes.length, 17, -1, -1);
      return maxCharWidth;
   }

   final void drawText(String text, int x, int y, int anchor) {
      this.drawTextBytes(text.getBytes(), x, y, anchor);
   }

   final void drawTextBytes(byte[] textBytes, int x, int y, int anchor) {
      this.wrapAndDraw(textBytes, x, y, anchor, -1, -1);
   }

   final void drawWrappedText(String text, int x, int y, int anchor, int maxWidth, int maxHeight) {
      this.wrapAndDraw(text.getBytes(), x, y, anchor, maxWidth, maxHeight);
   }

   /**
    * Lays out the text, using anchor as the layout flags, and draws it. While layoutText returns
    * false because lines are being skipped, offset moves past the bytes consumed and layout
    * restarts from there.
    */
   final void wrapAndDraw(byte[] textBytes, int startX, int startY, int anchor, int maxWidth, int maxHeight) {
      spaceCount = 0;
      int offset = 0;
      atEnd = true;

      while(true) {
         if (this.layoutText(textBytes, offset, textBytes.length - offset, anchor, maxWidth, maxHeight)) {
            if (skipLines == 0) {
               // Item y positions are shifted by the negative of the first part's y offset.
               int baseY = startY - this.partOffsetY[0];
               BitmapFont font = this;
               int savedSet = font.currentSet;

               // non-positive items switch the palette set, others are glyphs
               for(int i = 0; i < itemCount; ++i) {
                  if (itemChar[i] <= 0) {
                     // A set switch changes the palette for the following glyphs; the caller's set
                     // is restored after the loop.
                     font.currentSet = -itemChar[i];
                  } else {
                     // Glyphs are always drawn unmirrored here, whatever the anchor flags.
                     font.drawGlyph(itemChar[i] & 255, startX + itemX[i], baseY + itemY[i], 0);
                  }
               }

               font.currentSet = savedSet;
            }

            allowBreak = false;
            break;
         }

         // Items plus spaces equal the bytes consumed, since only spaces take no item slot; the
         // sum is capped at the text length.
         offset += itemCount + spaceCount;
         if (offset > textBytes.length) {
            offset = textBytes.length;
         }

         spaceCount = 0;
      }

   }

   final void setSkipLines(int lines) {
      skipLines = lines > 0 ? lines : 0;
   }

   final boolean isAtEnd() {
      return atEnd;
   }

   /**
    * Counts passes in which layout stops at a line end. skipLines enters each pass as 1, is
    * decremented to 0 inside layoutText, and is set back to 1 before offset moves past the
    * consumed bytes. The caller's skipLines is restored at the end.
    */
   final int countPages(byte[] textBytes, int anchor, int maxWidth, int maxHeight) {
      int pages = 0;
      int savedSkip = skipLines;
      skipLines = 1;

      for(int off = 0; off < textBytes.length && !this.layoutText(textBytes, off, textBytes.length - off, 6, maxWidth, maxHeight); ++pages) {
         ++skipLines;
         off += itemCount + spaceCount;
         spaceCount = 0;
      }

      skipLines = savedSkip;
      return pages;
   }

   /**
    * Values below 0 or at or above setCount are ignored.
    */
   final void setCurrentSet(int set) {
      if (set >= 0 && set < this.setCount) {
         this.currentSet = set;
      }

   }

   final int getCurrentSet() {
      return this.currentSet;
   }

   /**
    * Unlinks the slot and appends it at the tail as the most recently used entry; if the slot was
    * the head, the head moves to its successor, and the tail is left alone.
    */
   private void moveToFront(int slot) {
      if (slot != cacheTail) {
         if (slot == cacheHead) {
            cacheHead = cacheNext[slot];
         } else {
            cachePrev[cacheNext[slot]] = cachePrev[slot];
            cacheNext[cachePrev[slot]] = cacheNext[slot];
         }

         cacheNext[cacheTail] = slot;
         cachePrev[slot] = cacheTail;
         cacheTail = slot;
      }
   }

   /**
    * Releases the slot's image from its owner and subtracts its pixels. It neither unlinks the
    * slot nor clears cacheOwners; callers do that.
    */
   private static void evictSlot(int slot) {
      --cacheCount;
      int wi = (cacheKeys[slot] & 3840) >> 8;
      int fi = cacheKeys[slot] & 255;
      if (cacheOwners[slot].images[wi][fi] != null) {
         cacheBytes -= cacheOwners[slot].images[wi][fi].getWidth() * cacheOwners[slot].images[wi][fi].getHeight();
      }

      cacheOwners[slot].images[wi][fi] = null;
   }

   /**
    * Removes this instance's cache entries in three phases: it pops them from the tail, then from
    * the head, then unlinks any left in the middle while walking from tail to head. It returns
    * once the list is down to one slot.
    */
   private void evictOwned() {
      this.cacheSlots = null;

      int wi;
      int fi;
      // Entries are subtracted from cacheBytes here, but the owner's image references are kept.
      while(cacheOwners[cacheTail] == this) {
         wi = (cacheKeys[cacheTail] & 3840) >> 8;
         fi = cacheKeys[cacheTail] & 255;
         if (cacheOwners[cacheTail].images[wi][fi] != null) {
            cacheBytes -= cacheOwners[cacheTail].images[wi][fi].getWidth() * cacheOwners[cacheTail].images[wi][fi].getHeight();
         }

         cacheOwners[cacheTail] = null;
         --cacheCount;
         if (cacheTail == cacheHead) {
            return;
         }

         cacheTail = cachePrev[cacheTail];
      }

      while(cacheOwners[cacheHead] == this) {
         wi = (cacheKeys[cacheHead] & 3840) >> 8;
         fi = cacheKeys[cacheHead] & 255;
         if (cacheOwners[cacheHead].images[wi][fi] != null) {
            cacheBytes -= cacheOwners[cacheHead].images[wi][fi].getWidth() * cacheOwners[cacheHead].images[wi][fi].getHeight();
         }

         cacheOwners[cacheHead] = null;
         --cacheCount;
         if (cacheTail == cacheHead) {
            return;
         }

         cacheHead = cacheNext[cacheHead];
      }

      for(int slot = cacheTail; slot != cacheHead; slot = cachePrev[slot]) {
         if (cacheOwners[slot] == this) {
            wi = (cacheKeys[slot] & 3840) >> 8;
            fi = cacheKeys[slot] & 255;
            if (cacheOwners[slot].images[wi][fi] != null) {
               cacheBytes -= cacheOwners[slot].images[wi][fi].getWidth() * cacheOwners[slot].images[wi][fi].getHeight();
            }

            cacheOwners[slot] = null;
            cachePrev[cacheNext[slot]] = cachePrev[slot];
            cacheNext[cachePrev[slot]] = cacheNext[slot];
            --cacheCount;
         }
      }

   }

   /**
    * Evicts every entry from the tail back to the head; afterwards the tail equals the head, and
    * that slot is free.
    */
   static void clearCache() {
      if (cacheHead != cacheTail) {
         while(cacheHead != cacheTail) {
            evictSlot(cacheTail);
            cacheOwners[cacheTail] = null;
            cacheTail = cachePrev[cacheTail];
         }

         evictSlot(cacheTail);
         cacheOwners[cacheTail] = null;
      }
   }

   /**
    * Evicts the least recently used entry; when it is the only slot, head and tail stay on it and
    * it is simply freed.
    */
   static void evictOldest() {
      evictSlot(cacheHead);
      cacheOwners[cacheHead] = null;
      if (cacheHead != cacheTail) {
         cacheHead = cacheNext[cacheHead];
      }

   }
}
