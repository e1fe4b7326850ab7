/*
 * Loads a packed sprite bank and uses it to draw and measure sprite frames and bitmap-font text.
 * load reads all sections from one byte array: pixel-frame sizes, parts that compose frames, cells
 * grouped into rows, palettes, and either per-frame pixel data or one assembled image per palette.
 * Drawing recurses from drawCell to drawFrame to drawPart and ends at drawPixels, which draws to
 * the static graphics target. The static drawMode lets the same traversal fill the static
 * minX..maxY bounds instead of drawing. Text goes through wrapText, which fills the static
 * charX/charY/charCodes arrays; renderLines then draws them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
	/**
	 * Shared drawing target for all instances. When drawMode is 0, drawPixels reads its clip, so
	 * setGraphics must be called before anything is drawn.
	 */
	public static Graphics graphics;

	public int frameCount;

	/**
	 * Read only when the load type byte is 1. In the 0x20000000 image mode they give the source
	 * corner of each frame inside the single palette image, so each coordinate is limited to
	 * 0-255.
	 */
	public byte[] srcX, srcY;
	/**
	 * Unsigned pixel sizes of each pixel frame. A zero in either one makes drawPixels and
	 * buildImages skip the frame.
	 */
	public byte[] frameWidth, frameHeight;

	/**
	 * Set while loading palettes if any colour is not fully opaque. drawRGB receives it for every
	 * software-drawn frame.
	 */
	public boolean hasAlpha;

	public byte[] partCount;
	/**
	 * Prefix sums of partCount, so the parts of entry f are partStart[f] ..
	 * partStart[f]+partCount[f]-1.
	 */
	public short[] partStart;

	public byte[] partFrame;
	public byte[] partX, partY;
	/**
	 * The low 4 bits are XORed into the transform. Bit 0x10 makes the part refer to another
	 * composed entry rather than a pixel frame. Bits 0xC0, shifted left by 2, extend the 8-bit
	 * index: flags 0x40 with partFrame 5 gives 5|0x100 = 261.
	 */
	public byte[] partFlags;

	public byte[] charWidth;
	/**
	 * Prefix sums of charWidth that index the cell arrays by row. getCellIndex, getCellFrame and
	 * drawCell rely on them.
	 */
	public short[] frameStart;

	public byte[] cellFrame, cellIndex;
	public byte[] cellOffsetX, cellOffsetY;
	/**
	 * Uses the same bit layout as partFlags: the low 4 bits are a transform and 0xC0 extends the
	 * frame index.
	 */
	public byte[] cellFlags;

	/**
	 * When this array is non-null, buildImages skips frames whose entry is 0. drawPixels in
	 * drawMode 3 ORs in one bit per transform used.
	 */
	public byte[] frameMask;
	public short[][] remapTable;
	/**
	 * A value of -1 disables remapping. Otherwise drawPixels swaps each pixel-frame index through
	 * remapTable[activeRemap] when that slot is non-null.
	 */
	public int activeRemap;
	/**
	 * Bit 0x01000000 selects palettes plus per-frame pixel data. Bit 0x20000000 selects one image
	 * per palette cut up with drawRegion. Both branches of load test these bits independently.
	 */
	public int formatFlags;
	public int currentPalette;
	public int paletteCount;
	public int[][] palettes;
	public short pixelFormat;
	/**
	 * Used only by the 0x64F0 pixel format, where indexMask selects the palette index bits of a
	 * byte and indexShift moves the remaining high bits down to form a repeat count.
	 */
	public int indexMask, indexShift;
	public byte[] pixelData;
	public int[] frameDataOffset;
	/**
	 * Indexed as [palette][frame] in the 0x01000000 mode. In the 0x20000000 mode each palette has
	 * one image in slot 0.
	 */
	public Image[][] frameImages;
	public int paletteSize;
	/**
	 * Filled with the same colours as palettes. releaseBuffers does not clear it.
	 */
	public int[][] paletteCopy;

	/**
	 * One block per palette: paletteSize*3+4 colour bytes, a variable run of bytes, then 4
	 * trailing bytes. They are spliced into pixelData to build that palette's image.
	 */
	public byte[][] rawFrames;

	/**
	 * 0 draws, 1 only grows minX..maxY, and 3 only marks frameMask. The measure methods set it to
	 * 1 and always put it back to 0.
	 */
	public static int drawMode = 0;
	public static int minX, minY, maxX, maxY;

	/**
	 * Every count and value is little-endian, so bytes 0x34 0x12 give 0x1234. Sections must be
	 * read in exactly this order because each one starts where the previous one ends. The first
	 * byte is the type byte.
	 */
	public final void load(byte[] data, int offset) {
		int type = data[offset++];
		frameCount = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);

		// When frameCount is 0 the size arrays stay null, and buildImages returns immediately.
		if (frameCount > 0) {

			if (type == 1) {
				srcX = new byte[frameCount];
				srcY = new byte[frameCount];
				System.arraycopy(data, offset, srcX, 0, frameCount);
				offset += frameCount;
				System.arraycopy(data, offset, srcY, 0, frameCount);
				offset += frameCount;
			}

			frameWidth = new byte[frameCount];
			frameHeight = new byte[frameCount];
			System.arraycopy(data, offset, frameWidth, 0, frameCount);
			offset += frameCount;
			System.arraycopy(data, offset, frameHeight, 0, frameCount);
			offset += frameCount;
		}

		int partTotal = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
		if (partTotal > 0) {
			partFrame = new byte[partTotal];
			partX = new byte[partTotal];
			partY = new byte[partTotal];
			partFlags = new byte[partTotal];
			System.arraycopy(data, offset, partFrame, 0, partTotal);
			offset += partTotal;
			System.arraycopy(data, offset, partX, 0, partTotal);
			offset += partTotal;
			System.arraycopy(data, offset, partY, 0, partTotal);
			offset += partTotal;
			System.arraycopy(data, offset, partFlags, 0, partTotal);
			offset += partTotal;
		}

		int frameTotal = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
		if (frameTotal > 0) {
			partCount = new byte[frameTotal];
			partStart = new short[frameTotal];
			System.arraycopy(data, offset, partCount, 0, frameTotal);
			offset += frameTotal;
			// Example: partCount {2,0,3} gives partStart {0,2,2}.
			short accumulate = 0;
			for (int i = 0; i < frameTotal; ++i) {
				partStart[i] = accumulate;
				accumulate += (partCount[i] & 0xFF);
			}
		}

		int cellTotal = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
		if (cellTotal > 0) {
			cellFrame = new byte[cellTotal];
			cellIndex = new byte[cellTotal];
			cellOffsetX = new byte[cellTotal];
			cellOffsetY = new byte[cellTotal];
			cellFlags = new byte[cellTotal];
			System.arraycopy(data, offset, cellFrame, 0, cellTotal);
			offset += cellTotal;
			System.arraycopy(data, offset, cellIndex, 0, cellTotal);
			offset += cellTotal;
			System.arraycopy(data, offset, cellOffsetX, 0, cellTotal);
			offset += cellTotal;
			System.arraycopy(data, offset, cellOffsetY, 0, cellTotal);
			offset += cellTotal;
			System.arraycopy(data, offset, cellFlags, 0, cellTotal);
			offset += cellTotal;
		}

		int cellEntries = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
		if (cellEntries > 0) {
			charWidth = new byte[cellEntries];
			frameStart = new short[cellEntries];
			System.arraycopy(data, offset, charWidth, 0, cellEntries);
			offset += cellEntries;
			// Prefix sum of the unsigned width bytes. For example, charWidth {3,2} gives frameStart
			// {0,3}.
			short accum = 0;
			for (int i2 = 0; i2 < cellEntries; ++i2) {
				frameStart[i2] = accum;
				accum += (short) (charWidth[i2] & 0xFF);
			}
		}

		// two header bytes that are not used
		offset++;
		offset++;
		// A 32-bit little-endian flag word. Only bits 0x01000000 and 0x20000000 are tested below.
		formatFlags = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);

		if ((formatFlags & 0x01000000) != 0) {
			short paletteFormat = (short) ((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
			paletteCount = (data[offset++] & 0xFF);
			paletteSize = (data[offset++] & 0xFF);
			// A size byte of 0 encodes 256 entries, the only way to reach 256 in one byte.
			if (paletteSize == 0) {
				paletteSize = 256;
			}

			// Ten fixed slots; only the first paletteCount are allocated. Slots left null make
			// decodePixels return null for that palette.
			palettes = new int[10][];
			paletteCopy = new int[10][];

			for (int palIdx = 0; palIdx < paletteCount; ++palIdx) {
				palettes[palIdx] = new int[paletteSize];
				paletteCopy[palIdx] = new int[paletteSize];

				// A palette with any other format code stays allocated but all zero. The byte
				// order here is blue, green, red, alpha.
				if (paletteFormat == -30584) {
					// 32-bit little-endian ARGB
					for (int i = 0; i < paletteSize; i++) {
						int blue = data[offset++] & 0xff;
						int green = data[offset++] & 0xff;
						int red = data[offset++] & 0xff;
						int alpha = data[offset++] & 0xff;
						// Example: bytes 0x10 0x20 0x30 0xFF give 0xFF302010.
						int color = alpha << 24 | (red << 16 | green << 8 | blue);

						if (!((color & 0xff000000) == 0xff000000)) {
							hasAlpha = true;
						}

						palettes[palIdx][i] = color;
						paletteCopy[palIdx][i] = color;
					}
				} else if (paletteFormat == 17476) {
					// 16-bit ARGB4444
					for (int i = 0; i < paletteSize; i++) {
						int g16 = data[offset++] & 0xff;
						int c16 = (data[offset++] & 0xff) << 8 | g16;

						if ((c16 & 0xf000) != 0xf000) {
							hasAlpha = true;
						}

						// Each 4-bit channel is copied into both nibbles of its byte, so c16
						// 0xF84C becomes 0xFF8844CC.
						int color = (c16 & 0xf000) << 16
								| (c16 & 0xf000) << 12
								| (c16 & 0xf00) << 12
								| (c16 & 0xf00) << 8
								| (c16 & 0xf0) << 8
								| (c16 & 0xf0) << 4
								| (c16 & 0xf) << 4
								| (c16 & 0xf);

						palettes[palIdx][i] = color;
						paletteCopy[palIdx][i] = color;
					}
				} else if (paletteFormat == 25861) {
					// 16-bit RGB565, magenta is transparent
					for (int i = 0; i < paletteSize; i++) {
						int g16 = data[offset++] & 0xff;
						int c16 = (data[offset++] & 0xff) << 8 | g16;

						int alpha = 0xff000000;
						if (c16 == 0xf81f) {
							alpha = 0;
							hasAlpha = true;
						}

						// The low bits of each channel are left at zero, so full red 0xF800
						// becomes 0xFFF80000 rather than 0xFFFF0000.
						int color = alpha
								| (c16 & 0xf800) << 8
								| (c16 & 0x7e0) << 5
								| (c16 & 0x1f) << 3;

						palettes[palIdx][i] = color;
						paletteCopy[palIdx][i] = color;
					}
				}
			}

			pixelFormat = (short) ((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));

			// The loop counts the bits needed for paletteSize-1. With 16 colours, 15 takes four
			// shifts, giving indexShift 4 and indexMask 15.
			if (pixelFormat == 0x64F0) {
				int indexValue = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;

				while (indexValue != 0) {
					indexValue >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}

			// Each frame's data is preceded by a 16-bit length. The first pass only sums the
			// lengths to size pixelData and record start offsets. The second pass copies the bytes
			// in.
			if (frameCount > 0) {
				frameDataOffset = new int[frameCount];
				int dataOffset = 0;
				int scan = offset;

				for (int i = 0; i < frameCount; ++i) {
					int dataLength = (data[scan++] & 0xFF) | ((data[scan++] & 0xFF) << 8);
					frameDataOffset[i] = dataOffset;
					scan += dataLength;
					dataOffset += dataLength;
				}

				pixelData = new byte[dataOffset];

				for (int i = 0; i < frameCount; ++i) {
					int dataLength2 = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);
					System.arraycopy(data, offset, pixelData, frameDataOffset[i], dataLength2);
					offset += dataLength2;
				}
			}
		}

		if ((formatFlags & 0x20000000) != 0) {
			paletteCount = (data[offset++] & 0xFF);
			paletteSize = (data[offset++] & 0xFF);
			if (paletteSize == 0) {
				paletteSize = 256;
			}

			int dataOffset2 = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8);

			// one image file is assembled per palette from shared headers, palette chunk and pixel data
			int header2Len = 33;
			int registers2Len = paletteSize * 3;
			int header3Len = 12;
			int header3Offset = header2Len + registers2Len;
			int imageHeaderLen = 12;
			int imageDataOffset = header3Offset + header3Len + paletteSize + imageHeaderLen + dataOffset2;

			pixelData = new byte[imageDataOffset];
			// The first 41 bytes are the 33-byte header plus the first 8 bytes after it. The
			// per-palette loop below overwrites the bytes from offset 41 on.
			System.arraycopy(data, offset, pixelData, 0, 41);
			offset += 41;
			System.arraycopy(data, offset, pixelData, header3Offset + header3Len, 8);
			offset += 8;
			System.arraycopy(data, offset, pixelData, header3Offset + header3Len + paletteSize + imageHeaderLen, dataOffset2);
			offset += dataOffset2;

			rawFrames = new byte[paletteCount][];
			int headerEndLen = registers2Len + 4;

			for (int i = 0; i < paletteCount; i++) {
				// The length is the colour block plus one variable count byte plus 4 trailing
				// bytes. That count byte itself is not copied into the block.
				int frameLen = headerEndLen + (data[offset++] & 0xFF) + 4;

				rawFrames[i] = new byte[frameLen];
				System.arraycopy(data, offset, rawFrames[i], 0, frameLen);
				offset += frameLen;
			}

			frameImages = new Image[paletteCount][];

			for (int i = 0; i < paletteCount; ++i) {
				System.arraycopy(rawFrames[i], 0, pixelData, 41, headerEndLen);

				int pixelWriteOffset = 41 + headerEndLen + 8;
				// The length of the variable run, recovered from the block length.
				int headerOffsetInPixel = rawFrames[i].length - headerEndLen - 4;

				System.arraycopy(rawFrames[i], headerEndLen, pixelData, pixelWriteOffset, headerOffsetInPixel);

				int fillStart = pixelWriteOffset + headerOffsetInPixel;
				// Pads the variable run with 0xFF bytes up to P, so the trailing 4 bytes always
				// land at the same place. With P=16 and a run of 10, six bytes are filled.
				for (int fillIndex = headerOffsetInPixel; fillIndex < paletteSize; fillIndex++) {
					pixelData[fillStart++] = -1;
				}

				System.arraycopy(rawFrames[i], headerEndLen + headerOffsetInPixel, pixelData, fillStart, 4);

				frameImages[i] = new Image[1];
				// Each palette's image is decoded from pixelData right after the splice, because
				// the next iteration overwrites the same region.
				frameImages[i][0] = Image.createImage(pixelData, 0, imageDataOffset);
			}

			// The assembly buffers stay, so buildImages can rebuild a released palette's image,
			// until releaseRawData drops them.
		}

		// Allocates 25 empty remap slots; -1 leaves remapping off until activeRemap is set.
		remapTable = new short[25][];
		activeRemap = -1;

		System.gc();
	}

	/**
	 * endFrame -1 means the last frame. In the 0x01000000 mode, a referee of 0 or more shares that
	 * palette's Image objects for the range. A negative referee decodes each frame with the target
	 * palette. In the 0x20000000 mode startFrame, endFrame and referee are ignored and only the
	 * one image is rebuilt.
	 */
	public final void buildImages(int palIdx, int startFrame, int endFrame, int referee) {
		if (frameCount == 0) {
			return;
		}

		if (endFrame == -1) {
			endFrame = frameCount - 1;
		}

		if (frameImages == null) {
			frameImages = new Image[paletteCount][];
		}

		if ((formatFlags & 0x01000000) != 0) {
			if (frameImages[palIdx] == null) {
				frameImages[palIdx] = new Image[frameCount];
			}

			if (referee >= 0) {
				for (int frame = startFrame; frame <= endFrame; frame++) {
					frameImages[palIdx][frame] = frameImages[referee][frame];
				}
			} else {
				// decodePixels always reads palettes[currentPalette], so the target palette is
				// switched in for decoding and restored afterwards.
				int previousPal = currentPalette;
				currentPalette = palIdx;
				System.gc();

				for (int frame = startFrame; frame <= endFrame; frame++) {
					if (frameMask != null && frameMask[frame] == 0) {
						continue;
					}
					int width = frameWidth[frame] & 0xFF;
					int height = frameHeight[frame] & 0xFF;
					int[] pixels;
					if ((width > 0) && (height > 0) && (((pixels = decodePixels(frame, 0)) != null))) {
						int pixelCount = width * height;
						boolean hasAlphaChannel = false;
						for (int p = 0; p < pixelCount; ++p) {
							// Scans the frame for any pixel that is not fully opaque, so opaque
							// frames get images created without alpha.
							if ((pixels[p] & 0xFF000000) != 0xFF000000) {
								hasAlphaChannel = true;
								break;
							}
						}

						frameImages[palIdx][frame] = Image.createRGBImage(pixels, width, height, hasAlphaChannel);
					}
				}
				System.gc();
				currentPalette = previousPal;
			}
		}

		if ((formatFlags & 0x20000000) != 0) {
			try {
				if (frameImages[palIdx] == null) {
					frameImages[palIdx] = new Image[1];
				}
				// The palette's block is spliced into the buffer as load does it.
				int palColorSize = (paletteSize * 3) + 4;
				// Same splice as in load. It needs rawFrames and pixelData, which releaseRawData
				// drops. Any exception is swallowed and leaves slot 0 null, so drawPixels then
				// draws nothing.
				int pixelsSize = rawFrames[palIdx].length - palColorSize - 4;
				System.arraycopy(rawFrames[palIdx], 0, pixelData, 41, palColorSize);
				System.arraycopy(rawFrames[palIdx], palColorSize, pixelData, 41 + palColorSize + 8, pixelsSize);
				int fillStart = 41 + palColorSize + 8 + pixelsSize;
				for (int fillIndex = pixelsSize; fillIndex < paletteSize; fillIndex++) {
					pixelData[fillStart++] = -1;
				}
				System.arraycopy(rawFrames[palIdx], palColorSize + pixelsSize, pixelData, fillStart, 4);

				// pixelData.length equals the imageDataOffset that load allocated.
				Image pal2 = Image.createImage(pixelData, 0, pixelData.length);
				frameImages[palIdx][0] = pal2;
			} catch (Exception e) {
			}
		}

		System.gc();
	}

	/**
	 * Drops one palette's images. In the 0x20000000 mode the next drawPixels with that palette
	 * rebuilds it through buildImages.
	 */
	public final void releaseImages(int p_palIdx) {
		if (frameImages == null || frameImages.length <= p_palIdx) {
			return;
		}

		frameImages[p_palIdx] = null;

		System.gc();
	}

	public final void releaseRawData() {
		if ((formatFlags & 0x20000000) != 0) {
			rawFrames = null;
		}
		pixelData = null;
		frameDataOffset = null;
		System.gc();
	}

	/**
	 * drawPixels, drawFrame and the text methods read these arrays, so nothing may be drawn or
	 * measured after this call.
	 */
	public final void releaseBuffers() {
		frameWidth = null;
		frameHeight = null;
		partCount = null;
		partStart = null;
		partFrame = null;
		partX = partY = null;
		partFlags = null;
		charWidth = null;
		frameStart = null;
		cellFrame = cellIndex = null;
		cellOffsetX = cellOffsetY = null;
		cellFlags = null;
		palettes = null;
		pixelData = null;
		frameDataOffset = null;
	}

	public final int getCellIndex(int row, int col) {
		return cellIndex[frameStart[row] + col] & 0xFF;
	}

	public final int getCharWidth(int c) {
		return charWidth[c] & 0xFF;
	}

	/**
	 * Measures composed entry frame drawn at the origin with no transform. If no part has a size,
	 * the bounds keep their initial values of ±26214400 and the result is negative.
	 */
	public final int getFrameWidth(int frame) {
		int[] bounds = new int[4];
		measureText(bounds, frame, 0, 0, 0);
		return bounds[2] - bounds[0];
	}

	public final int getFrameHeight(int frame) {
		int[] bounds = new int[4];
		measureText(bounds, frame, 0, 0, 0);
		return bounds[3] - bounds[1];
	}

	public final int getFrameX(int frame) {
		int[] bounds = new int[4];
		measureText(bounds, frame, 0, 0, 0);
		return bounds[0];
	}

	public final int getFrameY(int frame) {
		int[] bounds = new int[4];
		measureText(bounds, frame, 0, 0, 0);
		return bounds[1];
	}

	public final int getPartX(int frame, int index) {
		return partX[partStart[frame] + index];
	}

	public final int getPartY(int frame, int index) {
		return partY[partStart[frame] + index];
	}

	public final int getCellFrame(int frame, int index) {
		return cellFrame[frameStart[frame] + index] & 0xFF;
	}

	/**
	 * The arguments are handed on positionally, so frame is the row, offsetCell the column, and x
	 * and y the position passed to drawCell.
	 */
	public final void measureFrame(int[] bounds, int frame, int offsetCell, int x, int y, int flags) {
		minX = 2560 * 40;
		minY = 2560 * 40;
		maxX = -2560 * 40;
		maxY = -2560 * 40;
		drawMode = 1;
		drawCell(frame, offsetCell, x, y, flags);
		drawMode = 0;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	/**
	 * drawFrame receives offsetCell as x, x as y and y as the flags.
	 */
	public final void measureText(int[] bounds, int frame, int offsetCell, int x, int y) {
		minX = 26214400;
		minY = 26214400;
		maxX = -26214400;
		maxY = -26214400;
		drawMode = 1;
		drawFrame(frame, offsetCell, x, y);
		drawMode = 0;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	/**
	 * drawPixels receives offsetCell as x, x as y and y as the transform.
	 */
	public final void measurePartBounds(int[] bounds, int frame, int offsetCell, int x, int y) {
		minX = 2560 * 40;
		minY = 2560 * 40;
		maxX = -2560 * 40;
		maxY = -2560 * 40;
		drawMode = 1;
		drawPixels(frame, offsetCell, x, y);
		drawMode = 0;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	public final static void setGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Bit 1 of flags mirrors horizontally and bit 2 vertically, so the cell offset is subtracted
	 * instead of added. The cell's own transform bits are XORed in, which makes two mirrors
	 * cancel.
	 */
	public final void drawCell(int row, int col, int x, int y, int flags) {
		int cell = frameStart[row] + col;
		int frame = cellFrame[cell] & 0xFF;
		frame |= (cellFlags[cell] & 0xC0) << 2;

		int cellX;
		if ((flags & 1) != 0) {
			cellX = x - cellOffsetX[cell];
		} else {
			cellX = x + cellOffsetX[cell];
		}

		int cellY;
		if ((flags & 2) != 0) {
			cellY = y - cellOffsetY[cell];
		} else {
			cellY = y + cellOffsetY[cell];
		}

		drawFrame(frame, cellX, cellY, flags ^ (cellFlags[cell] & 0xF));
	}

	public final void drawFrame(int frame, int x, int y, int flags) {
		// Parts are drawn in stored order, so later parts are drawn over earlier ones.
		int partTotal = partCount[frame] & 0xFF;
		for (int part = 0; part < partTotal; ++part) {
			drawPart(frame, part, x, y, flags);
		}
	}

	private void drawPart(int frame, int part, int x, int y, int flags) {
		int index = partStart[frame] + part;
		int transform = partFlags[index] & 0xFF;

		frame = partFrame[index] & 0xFF;
		frame |= (transform & 0xC0) << 2;

		int px, py;
		// A nested entry mirrors its own parts, so only the offset is negated here.
		if ((transform & 0x10) != 0) {
			if ((flags & 1) != 0) {
				px = x - partX[index];
			} else {
				px = x + partX[index];
			}

			if ((flags & 2) != 0) {
				py = y - partY[index];
			} else {
				py = y + partY[index];
			}

		} else {
			// A pixel frame is anchored at its top-left corner, so mirroring also subtracts its
			// size. Example: x=100, partX=5, width 20 unmirrored covers 105-125; mirrored gives
			// px=75, covering 75-95.
			if ((flags & 1) != 0) {
				px = x - (partX[index] + (frameWidth[frame] & 0xFF));
			} else {
				px = x + partX[index];
			}

			if ((flags & 2) != 0) {
				py = y - (partY[index] + (frameHeight[frame] & 0xFF));
			} else {
				py = y + partY[index];
			}
		}

		if ((transform & 0x10) != 0) {
			drawFrame(frame, px, py, flags ^ (transform & 0xF));
		} else {
			drawPixels(frame, px, py, flags ^ (transform & 0xF));
		}
	}

	public final void drawPixels(int i, int x, int y, int trans) {
		// Remapping is applied before any mode check, so measuring and marking also see the
		// substituted frame.
		if (activeRemap >= 0 && remapTable[activeRemap] != null) {
			i = remapTable[activeRemap][i];
		}

		if (drawMode == 3) {
			frameMask[i] |= 1 << (trans & 7);
			return;
		}

		int width = frameWidth[i] & 0xFF;
		int height = frameHeight[i] & 0xFF;

		if (width <= 0 || height <= 0) {
			return;
		}

		if (drawMode == 1) {
			if (x < minX) minX = x;
			if (y < minY) minY = y;
			if (x + width > maxX) maxX = x + width;
			if (y + height > maxY) maxY = y + height;
			return;
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The frame is skipped when it lies wholly outside the current clip rectangle.
		if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
			return;
		}

		Image image = null;

		if ((formatFlags & 0x20000000) != 0) {
			if (frameImages == null || frameImages[currentPalette] == null) {
				buildImages(currentPalette, 0, 0, 0);
			}

			image = frameImages[currentPalette][0];

			if (drawMode == 0 && image != null) {
				// transformMap turns the 3-bit transform into the drawRegion transform code. For
				// example, 1 (horizontal mirror) maps to 2, Sprite.TRANS_MIRROR.
				graphics.drawRegion(image, srcX[i] & 0xFF, srcY[i] & 0xFF, width, height, transformMap[trans & 7], x, y, 0);
			}

		} else if ((formatFlags & 0x01000000) != 0) {
			if (frameImages == null || frameImages[currentPalette] == null) {
				image = null;
			} else {
				image = frameImages[currentPalette][i];
			}

			if (image == null) {
				int[] pixels;
				if ((pixels = decodePixels(i, trans)) == null) {
					return;
				}
				// This array is replaced by pixels when trans is 0.
				int[] mappedPixels = new int[width * height];

				int index = 0;
				int index2;
				// 1 reverses each row, 2 reverses the row order, and 3 does both. For 4-7 width and
				// height are swapped first, so the source is read with a row length of height.
				trans &= 7;

				if (trans >= 4) {
					int swap = width;
					width = height;
					height = swap;
				}

				// Row examples for width 3: trans 1 reads source indexes 2,1,0 for the first row,
				// and trans 2 copies the last source row first.
				if (trans == 0) {
					mappedPixels = pixels;
				} else if (trans == 1) {
					for (int yi = 0; yi < height; yi++) {
						index2 = width * (yi + 1);

						for (int xi = width; xi != 0; xi--) {
							index2--;
							mappedPixels[index++] = pixels[index2];
						}
					}
				} else if (trans == 2) {
					for (int yi = 0; yi < height; yi++) {
						index2 = (height - yi - 1) * width;

						System.arraycopy(pixels, index2, mappedPixels, index, width);
						index += width;
					}
				} else if (trans == 3) {
					for (int yi = 0; yi < height; yi++) {
						index2 = width * (height - yi);

						for (int xi = width; xi != 0; xi--) {
							index2--;
							mappedPixels[index++] = pixels[index2];
						}
					}
				} else if (trans == 4) {
					for (int yi = 0; yi < height; yi++) {
						for (int xi = 0; xi < width; xi++) {
							mappedPixels[index++] = pixels[((width - 1) - xi) * height + yi];
						}
					}
				} else if (trans == 5) {
					for (int yi = 0; yi < height; yi++) {
						for (int xi = 0; xi < width; xi++) {
							mappedPixels[index++] = pixels[((width - 1) - xi) * height + ((height - 1) - yi)];
						}
					}
				} else if (trans == 6) {
					for (int yi = 0; yi < height; yi++) {
						for (int xi = 0; xi < width; xi++) {
							mappedPixels[index++] = pixels[xi * height + yi];
						}
					}
				} else if (trans == 7) {
					for (int yi = 0; yi < height; yi++) {
						for (int xi = 0; xi < width; xi++) {
							mappedPixels[index++] = pixels[xi * height + ((height - 1) - yi)];
						}
					}
				}

				// Passes the palette-wide hasAlpha flag, not a per-frame one.
				graphics.drawRGB(mappedPixels, 0, width, x, y, width, height, hasAlpha);
				return;
			}

			if (drawMode == 0) {
				if ((trans & 7) == 0) {
					graphics.drawImage(image, x, y, 0);
				} else {
					// drawRegion takes the unswapped source size and rotates the image itself.
					graphics.drawRegion(image, 0, 0, width, height, transformMap[trans & 7], x, y, 0);
				}
			}

		}
	}

	public static final int transformMap[] = {0, 2, 1, 3, 5, 7, 4, 6};

	/**
	 * Shared by all instances and returned by decodePixels. Its contents are valid only until the
	 * next decode, and it holds 8192 pixels.
	 */
	public static int[] pixelBuffer = new int[1024 * 8];

	/**
	 * Expands frame i into pixelBuffer as ARGB values using palettes[currentPalette]. It returns
	 * null if the data has been released or that palette is missing. Any pixel format other than
	 * those handled here leaves the buffer unchanged. The trans argument is not read.
	 */
	private int[] decodePixels(int i, int trans) {
		if (pixelData == null || frameDataOffset == null) {
			return null;
		}

		int width = frameWidth[i] & 0xFF;
		int height = frameHeight[i] & 0xFF;

		byte[] data = pixelData;
		int offset = frameDataOffset[i];
		int x = 0;
		int len = width * height;
		int cmd, count, val;

		int[] p = pixelBuffer;
		int[] palette;

		if ((palette = palettes[currentPalette]) == null) {
			return null;
		}

		if (pixelFormat == 0x64F0) {
			// each byte holds a palette index and a repeat count
			while (x < len) {
				val = data[offset++] & 0xFF;
				cmd = palette[val & indexMask];
				count = val >> indexShift;
				// The loop writes count+1 pixels. With indexShift 4, byte 0x35 writes palette[5]
				// four times.
				while (count-- >= 0) {
					p[x++] = cmd;
				}
			}

		} else if (pixelFormat == 0x27F1) {
			while (x < len) {
				// A byte above 127 starts a run of (byte-0x80) copies of the next byte's colour,
				// so 0x83 0x07 gives three palette[7] pixels. A lower byte is itself the index of
				// one pixel.
				if ((val = data[offset++] & 0xFF) > 127) {
					cmd = palette[data[offset++] & 0xFF];
					val -= 0x80;
					while (val > 0) {
						p[x++] = cmd;
						val--;
					}
				} else {
					p[x++] = palette[val];
				}
			}

		} else if (pixelFormat == 0x56F2) {
			while (x < len) {
				// The reverse of the previous format. A byte above 127 is followed by byte-0x80
				// literal indexes. A lower byte repeats the next index that many times, and 0
				// consumes the index but writes nothing.
				if ((val = data[offset++] & 0xFF) > 127) {
					val -= 0x80;
					while (val > 0) {
						p[x++] = palette[data[offset++] & 0xFF];
						val--;
					}
				} else {
					cmd = palette[data[offset++] & 0xFF];
					while (val > 0) {
						p[x++] = cmd;
						val--;
					}
				}
			}

		} else if (pixelFormat == 0x1600) {
			while (x < len) {
				// Two pixels per byte, high nibble first.
				p[x++] = palette[(data[offset] >> 4) & 0xF];
				p[x++] = palette[data[offset] & 0xF];
				offset++;
			}

		} else if (pixelFormat == 0x0800) {
			// 3 bits per pixel, 8 pixels packed in 3 bytes
			while (x < len) {
				p[x++] = palette[(data[offset] >> 5) & 7];
				p[x++] = palette[(data[offset] >> 2) & 7];

				if (x >= len) {
					break;
				}

				// The third pixel takes the low 2 bits of the first byte and the top bit of the
				// second byte. The length checks stop before a byte that belongs to no pixel is
				// read.
				p[x++] = palette[((data[offset] << 1) & 0x6) | ((data[++offset] >> 7) & 0x1)];
				p[x++] = palette[(data[offset] >> 4) & 7];
				p[x++] = palette[(data[offset] >> 1) & 7];

				if (x >= len) {
					break;
				}

				p[x++] = palette[((data[offset] << 2) & 0x4) | ((data[++offset] >> 6) & 0x3)];
				p[x++] = palette[(data[offset] >> 3) & 7];
				p[x++] = palette[data[offset] & 7];
				offset++;
			}

		} else if (pixelFormat == 0x0400) {
			while (x < len) {
				// Four pixels per byte, most significant pair first; the 0x0200 branch below does
				// the same with eight 1-bit pixels.
				p[x++] = palette[(data[offset] >> 6) & 3];
				p[x++] = palette[(data[offset] >> 4) & 3];
				p[x++] = palette[(data[offset] >> 2) & 3];
				p[x++] = palette[data[offset] & 3];
				offset++;
			}

		} else if (pixelFormat == 0x0200) {
			while (x < len) {
				p[x++] = palette[(data[offset] >> 7) & 1];
				p[x++] = palette[(data[offset] >> 6) & 1];
				p[x++] = palette[(data[offset] >> 5) & 1];
				p[x++] = palette[(data[offset] >> 4) & 1];
				p[x++] = palette[(data[offset] >> 3) & 1];
				p[x++] = palette[(data[offset] >> 2) & 1];
				p[x++] = palette[(data[offset] >> 1) & 1];
				p[x++] = palette[data[offset] & 1];
				offset++;
			}

		} else if (pixelFormat == 0x5602) {
			while (x < len) {
				p[x++] = palette[data[offset++] & 0xFF];
			}

		}

		return p;
	}

	/**
	 * Added below each line and removed once after the last line, so it only separates lines.
	 */
	public int lineSpacing;
	/**
	 * While positive, each wrapText call stops at the first line end, decrements it and returns
	 * false. drawWrapped uses this to skip leading lines.
	 */
	public int skipLines;
	/**
	 * When true, every character position becomes a wrap candidate, not only spaces. drawWrapped
	 * resets it after each draw.
	 */
	public static boolean saveWrapPoint = false;
	/**
	 * Cleared when the height limit stops layout before the end of the text.
	 */
	public boolean lastChunk = true;
	/**
	 * Counts spaces so callers can turn the laid-out character count back into a byte offset. A
	 * wrap turns a space into a newline, so it is decremented there.
	 */
	public int spaceCount;

	public byte[] charIndexMap;

	public final void resetLineSpacing() {
		lineSpacing = 0;
	}

	public final int getBaseHeight() {
		// Pixel frame 0 also gives the line height, and its width is the advance for a space.
		return frameHeight[0] & 0xFF;
	}

	public static int charCount, textWidth, textHeight, maxCharHeight;

	/**
	 * Layout results of the last wrapText call, shared by all instances. Text is limited to 600
	 * bytes.
	 */
	public static short[] charX = new short[600];
	public static short[] charY = new short[600];
	public static short[] charCodes = new short[600];
	public static byte[] textBuffer = new byte[600];

	public final boolean wrapText(byte[] data, int start, int length, int flags, int maxWidth, int maxHeight) {
		maxCharHeight = 0;
		// Copying into textBuffer lets wrapping write newlines without changing the caller's
		// bytes.
		System.arraycopy(data, start, textBuffer, 0, length);

		data = textBuffer;

		textWidth = textHeight = 0;

		int lineWidth = 0;
		int charIndex = 0;
		int lineStart = 0;
		int savePos = 0;
		int saveWidth = 0;
		int saveCharIndex = 0;
		int saveLineStart = 0;

		// pos runs one past the end and treats that position as a newline, so the last line is
		// aligned and counted like the others.
		for (int pos = 0; pos <= length; pos++) {
			int c = '\n';
			if (pos < length) {
				c = data[pos] & 0xFF;
			}

			// The check runs before the next character is handled. If a break point exists after
			// the line start, that byte becomes a newline, pos and charIndex rewind to it, and any
			// characters placed after it are laid out again on the next line.
			if (maxWidth > 0 && lineWidth > maxWidth) {
				if (savePos != saveLineStart) {
					lineWidth = saveWidth;
					data[savePos] = '\n';
					pos = savePos - 1;
					charIndex = saveCharIndex;
					saveLineStart = savePos;
					spaceCount--;
					continue;
				}
			}

			if (saveWrapPoint) {
				savePos = pos;
				saveWidth = lineWidth;
				saveCharIndex = charIndex;
			}

			// These control codes take no width. They are stored as negative or zero values for
			// renderLines.
			if (c >= 0 && c <= 9) {
				// codes 0-9 switch the palette
				charCodes[charIndex++] = (short) (-c);
			} else if (c > 0x20) {
				int ch = charIndexMap[c] & 0xFF;
				if (getFrameHeight(ch) > maxCharHeight) {
					maxCharHeight = getFrameHeight(ch);
				}
				charX[charIndex] = (short) (lineWidth);
				charY[charIndex] = (short) (textHeight);
				// partX[0] serves as extra spacing after every character and space.
				lineWidth += getFrameWidth(ch) + partX[0];
				charCodes[charIndex++] = (short) ch;
			} else if (c == 0x20) {
				spaceCount++;

				savePos = pos;
				saveWidth = lineWidth;
				saveCharIndex = charIndex;

				lineWidth += (frameWidth[0] & 0xFF) + partX[0];
			} else if (c == 0x0A) {
				if (skipLines > 0) {
					// The +1 counts the newline byte, so charCount plus spaceCount is the byte
					// length of the skipped line.
					charCount = charIndex + 1;
					skipLines--;
					return false;
				}

				// Flag 0x8 shifts the line left by its full width so it ends at x, and 0x1 shifts
				// it by half the width to center it. Flags 0x20 and 0x2 do the same vertically
				// after the loop.
				if ((flags & 0x8) != 0) {
					for (int i = lineStart; i < charIndex; ++i) {
						charX[i] -= lineWidth;
					}
				} else if (((flags & 0x1) != 0)) {
					for (int i = lineStart; i < charIndex; ++i) {
						charX[i] -= lineWidth >> 1;
					}
				}

				if (lineWidth > textWidth) {
					textWidth = lineWidth;
				}

				lineWidth = 0;
				textHeight += lineSpacing + (frameHeight[0] & 0xFF);
				savePos = pos;
				saveWidth = 0;
				saveLineStart = pos;
				lineStart = charIndex;

				// Stops after the line that reaches maxHeight; lastChunk records whether text was
				// left over.
				if (maxHeight > 0 && textHeight >= maxHeight) {
					lastChunk = pos >= length;
					break;
				}
			}
		}

		charCount = charIndex;
		textHeight -= lineSpacing;

		if ((flags & 0x20) != 0) {
			for (int i = 0; i < charIndex; ++i) {
				charY[i] -= textHeight;
			}
		} else if ((flags & 0x2) != 0) {
			for (int i = 0; i < charIndex; ++i) {
				charY[i] -= textHeight >> 1;
			}
		}

		return true;
	}

	public final int getTextWidth(byte[] data) {
		// Alignment flags only move character positions, so the widest line is unaffected. Like
		// the two helpers below, this overwrites the shared layout arrays.
		wrapText(data, 0, data.length, 3, -1, -1);
		return textWidth;
	}

	public final int getTextHeight(byte[] data, int maxWidth, int maxHeight) {
		wrapText(data, 0, data.length, 17, maxWidth, maxHeight);
		return textHeight;
	}

	public final int getMaxCharHeight(byte[] data) {
		wrapText(data, 0, data.length, 17, -1, -1);
		return maxCharHeight;
	}

	private void renderLines(int x, int y) {
		// Shifts the text up by partY[0] before drawing.
		y -= partY[0];
		int pal = currentPalette;

		for (int c = 0; c < charCount; ++c) {
			// Zero and negative codes switch the palette. The original palette is restored after
			// the loop.
			if (charCodes[c] <= 0) {
				currentPalette = -charCodes[c];
			} else {
				drawFrame(charCodes[c] & 0xFF, x + charX[c], y + charY[c], 0);
			}
		}
		currentPalette = pal;
	}

	public final void drawString(String str, int x, int y, int flags) {
		drawText(str.getBytes(), x, y, flags);
	}

	public final void drawText(byte[] data, int x, int y, int flags) {
		drawWrapped(data, x, y, flags, -1, -1);
	}

	public final void drawStringWrapped(String text, int x, int y, int flags, int wrapWidth, int wrapHeight) {
		drawWrapped(text.getBytes(), x, y, flags, wrapWidth, wrapHeight);
	}

	public final void drawWrapped(byte[] text, int x, int y, int flags, int wrapWidth, int wrapHeight) {
		spaceCount = 0;
		lastChunk = true;

		int textOffset = 0;
		// Each false return means one line was skipped. The offset moves past that line's bytes
		// and is capped at the text length, then layout restarts from there.
		while (!wrapText(text, textOffset, text.length - textOffset, flags, wrapWidth, wrapHeight)) {
			textOffset += charCount + spaceCount;
			if (textOffset > text.length) {
				textOffset = text.length;
			}
			spaceCount = 0;
		}
		if (skipLines == 0) {
			renderLines(x, y);
		}
		saveWrapPoint = false;
	}

	public final void setSkipLines(int lines) {
		skipLines = lines > 0 ? lines : 0;
	}

	/**
	 * With skipLines held at 1, each wrapText call consumes one line, so the count is the number
	 * of wrapped lines. The caller's skipLines is restored afterwards.
	 */
	public final int countPages(byte[] text, int _flags, int _width, int _height) {
		int pageNum = 0;
		int skip = skipLines;
		skipLines = 1;

		for (int offset = 0; offset < text.length; ) {
			if (wrapText(text, offset, text.length - offset, _flags, _width, _height)) {
				break;
			}
			skipLines++;
			pageNum++;
			offset += charCount + spaceCount;
			spaceCount = 0;
		}

		skipLines = skip;
		return pageNum;
	}

	public final void setPalette(int index) {
		// Indexes at or above paletteCount are ignored and the current palette is kept.
		if (index >= paletteCount) {
			return;
		}

		currentPalette = index;
	}

}
