/*
 * Runs a screen-script interpreter on an MIDP canvas, and also holds world-snapshot and HUD
 * drawing helpers. Each screen is a script in codeBytes. switchState records the screen in a
 * two-int frame stack and resets the per-screen tables. beginScene then pushes a call frame on
 * stackSlots, and runScene decodes each instruction, resolves its operands through decodeArgs and
 * runs it until that frame pops or bossFight aborts. cacheObjectsAll saves or restores every
 * Sprite2 once plus the shared tables flattened by packState and packObjects, which the restore
 * side reads back in the same order.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCore extends Canvas implements Runnable
{

    public static final byte[] packedData;
    /**
     * Bit set of redraw requests. switchState sets every bit (-1), selectNext adds 8192, and bit
     * 32 forces drawEnabled in runScene and is cleared at the end of each beginScene.
     */
    public static int redrawFlags;
    public static Sprite buttonSprite;
    public static Sprite altTileSet;
    public static BluetoothLink soundPlayer;
    public static int currentFrame;
    public static int gameState;
    public static boolean inBattle;
    public static int cursorX;
    public static int heading;
    public static int waitTimer;
    public static int ammo3;
    public static int animPhase;
    public static int phase;
    public static boolean inMenu;
    public static int[] levelData;
    public static Sprite2[] actorList;
    public static int[] effectFlags;
    public static int[][] buildQueue;
    public static int buildQueueSize;
    public static byte[] mapBytes;
    public static final byte[] charTable;
    public static final int[][] layoutTable;
    public static int[] scoreTable;
    public static Sprite2[] effectSprites;
    public static int itemCount;
    public static int currentChar;
    public static int menuCount;
    public static int ammo;
    public static int exitCount;
    public static int viewHeight;
    public static int buttonMask;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int offsetX;
    public static int offsetY;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int[] apLeft;
    public static int[] equipped;
    public static int currentPlayer;
    /**
     * drawCountdown reads this as elapsed milliseconds, counting down from 45000.
     */
    public static long startTime;
    public static int bannerY;
    public static int defense;
    public static int iconFrame;
    public static int iconDelay;
    public static Sprite currentSound;
    public static int pendingCount;
    public static int combo;
    public static int nextState;
    public static boolean retryPending;
    public static boolean extraRetry;
    public static int roundTime;
    public static boolean cacheDirty;
    /**
     * True once cacheObjectsAll has stored a first snapshot; until then calls only save and never
     * load.
     */
    public static boolean cacheValid;
    public static int[] slotFlags;
    public static Sprite2[] slotObjects;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotW;
    public static int[] slotH;
    /**
     * Highest index written by setSlot, or -1 while no slot has been written.
     */
    public static int slotTop;
    public static int[] slotFrames;
    public static int[] cacheData;
    public static Sprite2[] cacheObjects;
    /**
     * Script words. A word at or below -32568 is an index (word + 32768, so 0 to 200) into
     * codeTable. An opcode's low byte selects its size in opcodeSizes, and its bits from 8 up flag
     * which operands are references.
     */
    public static short[] codeBytes;
    public static int[] codeTable;
    /**
     * Start offset of each script: script n runs from mapSizes[n] up to, but not including,
     * mapSizes[n + 1].
     */
    public static int[] mapSizes;
    /**
     * Instruction length in words, opcode word included, indexed by the opcode's low byte; -2
     * marks a variable length held in the word after the opcode.
     */
    public static int[] opcodeSizes;
    public static int[] animTable;
    public static int[] dataStack;
    /**
     * Script call stack, with stackBase as the next free index. A frame holds, from the bottom:
     * the reserved pendingArgs slots, their count, the frame values, the value count, the return
     * offset and the caller's state. stackBase - 3 therefore holds the value count.
     */
    public static int[] stackSlots;
    public static int[] entryIndices;
    public static int[] argBuffer2;
    public static int[] argsCur;
    public static int[] argsPrev;
    public static Sprite2[] spriteObjects;
    public static int[] slotKeys;
    public static long[] longTable;
    public static boolean[] flagsA;
    public static boolean[] actionDone2;
    public static boolean[] flagsC;
    public static boolean needsRedraw;
    public static int dataSp;
    public static int stackBase;
    /**
     * Number of slots enterState skips below the next frame; reset to 0 once used.
     */
    public static int pendingArgs;
    /**
     * Top of frameStack in ints. Each screen takes two ints (state, then entry), so a depth of 4
     * means two screens are stacked.
     */
    public static int callDepth;
    public static int[] frameStack;
    public static int menuTimer2;
    public static int commandPhase;
    /**
     * Set by decodeOpcode to the instruction's word count, then by decodeArgs to the number of
     * resolved arguments.
     */
    public static int argCount;
    public static int pcStart;
    /**
     * Offset runScene continues at after the current instruction; commands and enterState may
     * change it.
     */
    public static int jumpTarget;
    public static int cursorLeft;
    public static int cursorTop;
    public static int focusIndex;
    public static Sprite hintText;
    public static int hoverIndex;
    public static int scrollStep;
    public static int dragX;
    public static int dragY;
    public static int highlightIndex;
    public static int extraIndex;
    /**
     * Step by which selectNext moves currentEntry; switchState sets it to 1.
     */
    public static int pendingScreen;
    public static int drawMode;
    public static int drawPass;
    public static Graphics drawGraphics;
    public static Image clipBuffer;
    public static int minScore;
    public static Graphics activeGraphics;
    public static boolean drawEnabled;
    public static int blinkTick;
    public static int entryTop;
    public static int itemLimit;
    public static int currentEntry;
    /**
     * Set by switchState and popFrame. runScene stops at once when it is true, and beginScene
     * keeps drawMode while it stays true.
     */
    public static boolean bossFight;
    public static boolean gameWon;
    public static int scrollLimit;
    public static boolean skipDraw;
    public static int jumpDepth;
    public static short bonusCount;
    public static Sprite2[] allSprites;
    public static short[] cellNext;
    public static short[] cellHeads;
    public static int drawPass2;
    public static int startY;
    public static int dirtyMinX;
    public static int dirtyMaxX;
    public static int dirtyMinY;
    public static int dirtyMaxY;
    public static Sprite2[] allSprites2;
    public static int allCount;
    public static Sprite2[] allSprites3;
    public static int[] drawOrder;
    public static Sprite2[] effectList2;
    public static byte flagByte;
    public static int pressedKeys;
    public static Graphics screenGraphics = null;
    private static Hashtable cacheTable;
    public static Random random;
    private static InputStream resourceStream;
    private static RecordStore recordStore;

	/**
	 * Draws the text chosen by the current player's equipped value, only on the host and only
	 * while the connection is ok. Its Y starts at 63. It drops below the text line at 39 once the
	 * time is up or under 10 seconds remain, then below the banner when bannerY is non-negative
	 * and either edge of the text falls inside the banner.
	 */
	private static void drawCountdown()
    {
        if(!isHost() || !isConnectionOk())
            return;
        
        int startX = 88;
        
		// Whole seconds left of 45000 ms: a startTime of 40500 gives 4. The value only affects
		// placement.
		int countdown = (int)((45000L - startTime) / 1000L);
        
		if (countdown < 0)
			countdown = 0;
        
        int textY = 63;
        
		// keep the countdown clear of the text line above it
		if (startTime >= 45000L || countdown < 10)
        {
			// With a font 12 high, 63 is above 51, so Y stays 63; the move only happens when the
			// line at 39 reaches down to 63.
			if (textY <= 39 + altTileSet.getHeight())
				textY = 39 + altTileSet.getHeight() + 10;
		}
        
		// if a banner overlaps the countdown, move the countdown below it
		if (bannerY >= 0)
        {
			// True when the top or bottom edge of the text lies between the banner's top and
			// bottom.
			if ((textY >= defense && textY <= defense + currentSound.getHeight())
				|| (textY + altTileSet.getHeight() >= defense && textY + altTileSet.getHeight() <= defense + currentSound.getHeight()))
				textY = defense + currentSound.getHeight() + 10;
		}
        
        // An equipped value of 0 draws in color 1; any other value draws in color 4.
        byte staticThingsImageBytes[] = extractSprite(77 + equipped[currentPlayer]);
        boolean high = false;
        if(equipped[currentPlayer] == 0)
            high = true;
        
		altTileSet.setColor(high? 1: 4);
        altTileSet.drawText(staticThingsImageBytes, startX, textY, 3);
	}
    
    /**
     * In battle only, draws a panel centred on Y 100. It holds text 60 followed by roundTime in
     * whole seconds when the link has an error of type 2 pending, and text 75 otherwise.
     */
    private static void drawStatusText()
    {
		if (inBattle)
        {
			byte[] bytes;
            
			if (soundPlayer.isErrorPending() && soundPlayer.getErrorType() == 2)
            {//is error pending?
				bytes = (new String(extractSprite(60)) + " " + roundTime/1000).getBytes();
			}
            else
            {//is no error pending
				bytes = extractSprite(60+15);
			}
            
			// Height is the text wrapped to 116 pixels plus one button height; subtracting half of
			// it centres the panel, so a height of 40 puts it at Y 80.
			int statusTextHeight = altTileSet.measureText(bytes, 116, -1) + buttonSprite.getHeight();

			// The panel starts at -5 and is 186 wide, so it overhangs both edges of the 176-pixel
			// screen by 5.
			drawPanel(-5, 100 - (statusTextHeight >> 1), 186, statusTextHeight);
            
			altTileSet.setColor(1);
			// X 88 is half the screen width, so with anchor 3 the wrapped text is centred.
			altTileSet.drawWrapped(new String(bytes), 88, 100, 3,
					116, -1);
		}
	}

    /**
     * Adds delta to the four hex digits after the first colon found at or after index 10. For
     * example, ':00ff' there with delta 1 becomes ':100'. toHexString does not zero-pad, so the
     * string can shrink. Unparsable digits or a string too short to cut returns the empty string.
     */
    private static String shiftHexCode(String s, int delta)
    {
		int startIndex;

		try
        {
			startIndex = s.indexOf(":", 10);
			String prefix = s.substring(0, startIndex + 1);

			String codeString = s.substring(startIndex + 1, startIndex + 5);
			String suffix = s.substring(startIndex + 5, s.length());

			int code = Integer.parseInt(codeString, 16);
			codeString = Integer.toHexString(code + delta);

			return prefix + codeString + suffix;
		}
        catch (Exception e)
        {
			return "";
		}

	}

    /**
     * Marks the cache invalid, so the next cacheObjectsAll saves without loading.
     */
    private static void resetCache()
    {
		Sprite2.clearAll();
		cacheValid = false;
		cacheDirty = false;
	}
    
	/**
	 * Allocates 50 entries per slot array; slotFrames is not allocated here and must already exist
	 * before setSlot runs.
	 */
	private static void allocateSlots()
    {
		slotFlags = new int[50];
		slotObjects = new Sprite2[50];
		slotX = new int[50];
		slotY = new int[50];
		slotW = new int[50];
		slotH = new int[50];
		slotTop = -1;
	}
	
	/**
	 * Records a slot's flags, object and rectangle, stamped with currentFrame. The call is ignored
	 * unless phase is 1, and index must be below 50.
	 */
	private static void setSlot(int index, int flags,Sprite2 LE, int x, int y, int w, int h)
    {
		if (phase != 1)
			return;
        
		if (index > slotTop)
			slotTop = index;
        
		slotFlags[index] = flags;
		slotObjects[index] = LE;
		slotX[index] = x;
		slotY[index] = y;
		slotW[index] = w;
		slotH[index] = h;
		slotFrames[index] = currentFrame;
	}
	

	
    /**
     * Flattens the shared tables in a fixed order: effectFlags, the queue count, each queue entry
     * as its length then its values, cellHeads, the cellNext length then cellNext, eight scalars,
     * drawOrder, the allSprites length, Sprite2 count and nextId, flagByte and two apLeft values.
     * restoreState reads this same order.
     */
    private static int[] packState()
    {
		int ai[] = null;
        
		// The 16 extra words cover the 14 count and scalar words written below; each queue entry
		// is budgeted four words, its length word included.
		ai = new int[16 + effectFlags.length + buildQueueSize * 4 +
			     cellHeads.length + (cellNext==null? 0 : cellNext.length)+  drawOrder.length + apLeft.length];
       
		int i = 0;
        
		System.arraycopy(effectFlags,0,ai,i,effectFlags.length);
		i += effectFlags.length;
        
		ai[i++] = buildQueueSize;
        
		for(int j = 0; j < buildQueueSize; j++)
        {
			ai[i++] = buildQueue[j].length;
			System.arraycopy(buildQueue[j],0,ai,i,buildQueue[j].length);
			i += buildQueue[j].length;
		}
        
		for(int j=0; j < cellHeads.length; j++)
        {
			ai[i+j] = cellHeads[j];
		}
		i += cellHeads.length;
        
		// The length is stored so restoreState can reallocate cellNext at its saved size.
		ai[i++] = cellNext.length;
		
		for(int j=0; j < cellNext.length; j++)
        {
			ai[i+j] = cellNext[j];
		}
		i += cellNext.length;		
		ai[i++] = drawPass2;

		ai[i++] = startY;
		ai[i++] = bonusCount;
		ai[i++] = dirtyMinX;
		ai[i++] = dirtyMaxX;
		ai[i++] = dirtyMinY;
		ai[i++] = dirtyMaxY;
		ai[i++] = allCount;
        
		System.arraycopy(drawOrder,0,ai,i,drawOrder.length);
		i += drawOrder.length;
        
              
		// Only the length is kept here; the sprites themselves go through packObjects.
		ai[i++] = allSprites.length;
		ai[i++] = Sprite2.count;
       
		ai[i++] = Sprite2.nextId;
		ai[i++] = flagByte;
        
		for(int j = 0; j < 2; j++)
			ai[i++] = apLeft[j];
        
		return ai;
	}
   
	/**
	 * Reverses packState into the live tables. Fixed-size arrays are overwritten in place, while
	 * buildQueue entries, cellNext and allSprites are replaced by new arrays of their saved sizes.
	 */
	private static void restoreState(int state[])
    {
		int i = 0;
		int j = 0;
		int k = 0;
        
		System.arraycopy(state,i,effectFlags,0,effectFlags.length);
		i += effectFlags.length;
        
		buildQueueSize = state[i++];
		for(j = 0; j < buildQueueSize; j++)
        {
			buildQueue[j] = new int[ state[i++] ];
			System.arraycopy(state,i,buildQueue[j],0,buildQueue[j].length);
			i += buildQueue[j].length;
		}
		for(j = 0; j < cellHeads.length; j++)
			cellHeads[j] = (short) state[i+j];
        
		i += cellHeads.length;
		j = state[i++];
        
		cellNext = new short[j];
        
		for(k = 0; k < cellNext.length; k++)
			cellNext[k] = (short) state[i+k];
		i += cellNext.length;
        
		// bonusCount is read back through a short cast, so it returns as a 16-bit value.
		drawPass2 = state[i++];
		startY = state[i++];
		bonusCount = (short) state[i++];
		dirtyMinX = state[i++];
		dirtyMaxX = state[i++];
		dirtyMinY = state[i++];
		dirtyMaxY = state[i++];
		allCount = state[i++];
		System.arraycopy(state,i,drawOrder,0,drawOrder.length);
        
		i += drawOrder.length;
		// A new, empty array of the saved length; unpackObjects fills it, so restoreState must run
		// first.
		allSprites = new Sprite2[ state[i++] ];
		Sprite2.count = state[i++];
        
		
		Sprite2.nextId = state[i++];
		flagByte = (byte) state[i++];
        
		for(k=0; k < 2; k++)
			apLeft[k] = state[i++];
      
	}
    
    /**
     * Concatenates allSprites3, actorList, allSprites, allSprites2, pool, reserve and effectList2
     * in that order. unpackObjects slices by the live lengths, so every table except allSprites
     * must keep its size between save and load.
     */
    private static Sprite2[] packObjects()
    {
		Sprite2 aLE[] = new Sprite2[ actorList.length+
			     allSprites.length + allSprites2.length + allSprites3.length +
				Sprite2.pool.length + effectList2.length + Sprite2.reserve.length ];
        
		int i = 0;
        
		System.arraycopy(allSprites3,0,aLE,i,allSprites3.length);
		i += allSprites3.length;
        
		System.arraycopy(actorList,0,aLE,i,actorList.length);
		i += actorList.length;
        
		System.arraycopy(allSprites,0,aLE,i,allSprites.length);
		i += allSprites.length;
        
		System.arraycopy(allSprites2,0,aLE,i, allSprites2.length);
		i += allSprites2.length;
        
		System.arraycopy(Sprite2.pool,0,aLE, i, Sprite2.pool.length);
		i += Sprite2.pool.length;
        
		System.arraycopy(Sprite2.reserve,0,aLE, i, Sprite2.reserve.length);
		i += Sprite2.reserve.length;
        
		System.arraycopy(effectList2,0,aLE,i, effectList2.length);
        
		return aLE;
	}
    
	private static void unpackObjects(Sprite2[] aLE)
    {
		int i = 0;
        
		System.arraycopy(aLE,i,allSprites3,0,allSprites3.length);
		i += allSprites3.length;
        
		System.arraycopy(aLE,i,actorList,0,actorList.length);
		i += actorList.length;
        
        
		System.arraycopy(aLE,i,allSprites,0,allSprites.length);
		i += allSprites.length;
        
		System.arraycopy(aLE,i,allSprites2,0,allSprites2.length);
		i += allSprites2.length;
        
		System.arraycopy(aLE,i, Sprite2.pool, 0, Sprite2.pool.length);
		i += Sprite2.pool.length;
        
		System.arraycopy(aLE,i, Sprite2.reserve, 0, Sprite2.reserve.length);
		i += Sprite2.reserve.length;
        
		System.arraycopy(aLE,i, effectList2, 0, effectList2.length);
        
	}
	
	/**
	 * The first call after invalidation only saves. After that, dofull takes a new snapshot and
	 * doLoad brings back the stored one. With both set, live state and snapshot are swapped,
	 * because the new snapshot is taken before the load.
	 */
	private static void cacheObjectsAll(boolean dofull, boolean doLoad)
    {
		int i = 0;
        
		// Clearing visited first lets cacheObject handle each object once even when it sits in
		// several lists.
		for (i = 0; i < allCount; i++)
			allSprites2[i].visited = false;
        
		// actorList is walked over a fixed 80 entries, effectSprites over itemCount and the pool
		// over Sprite2.count.
		for (i = 0; i < 80; i++)
			if (actorList[i] != null)
				actorList[i].visited = false;
        
		for (i = 0; i < itemCount; i++)
			if (effectSprites[i] != null)
				effectSprites[i].visited = false;
        
		for (i = 0; i < Sprite2.count; i++)
			if (Sprite2.pool[i] != null)
				Sprite2.pool[i].visited = false;
        
		for (i = 0; i < allCount; i++)
			cacheObject(allSprites2[i], dofull, doLoad);
        
		for (i = 0; i < 80; i++)
			if (actorList[i] != null)
				cacheObject(actorList[i], dofull, doLoad);
        
		for (i = 0; i < itemCount; i++)
			if (effectSprites[i] != null)
				cacheObject(effectSprites[i], dofull, doLoad);
        
		for (i = 0; i < Sprite2.count; i++)
			if (Sprite2.pool[i] != null)
				cacheObject(Sprite2.pool[i], dofull, doLoad);
        
		int state[] = null;
		Sprite2 aLE[] = null;
        
		if (!cacheValid || dofull)
        {
			state = packState();
			aLE = packObjects();
		}
        
		if (cacheValid && doLoad)
        {
			restoreState(cacheData);
			unpackObjects(cacheObjects);
		}
        
		if (!cacheValid || dofull)
        {
			cacheData = state;
			cacheObjects = aLE;
		}
        
		// cacheDirty ends true only after loading from an existing snapshot.
		if (!cacheValid)
        {
			cacheDirty = false;
			cacheValid = true;
		}
        else
			cacheDirty = doLoad;
        
	}
	
	private static void clearSlots()
    {
		slotFlags = null;
		slotObjects = null;
		slotX = null;
		slotY = null;
		slotW = null;
		slotH = null;
	}
	
	/**
	 * Also drops the Sprite2 pool, which must be rebuilt before cacheObjectsAll or packObjects run
	 * again.
	 */
	private static void clearCache()
    {
		clearSlots();
		cacheData = null;
		cacheObjects = null;
		Sprite2.pool = null;
		cacheValid = false;
		cacheDirty = false;
	}
	
	/**
	 * Applies the same save/load pattern to one object through its savedState and savedLinks.
	 */
	private static void cacheObject(Sprite2 LE,boolean dofull, boolean doLoad)
    {
		if (LE.visited)
			return;
        
		int data[] = null;
		Sprite2 aLE[] = null;
        
		if (!cacheValid || dofull)
        {
			data = LE.saveState();
			aLE =  LE.saveLinks();
		}
        
		if (LE.savedState != null && cacheValid && doLoad)
        {
			LE.loadState(LE.savedState);
		}
        
		if (LE.savedLinks != null && cacheValid && doLoad)
        {
			LE.loadLinks(LE.savedLinks);
		}
        
		if (!cacheValid || dofull)
        {
			LE.savedState = data;
			LE.savedLinks = aLE;
		}
        
		LE.visited = true;
	}
    
	/**
	 * Offset of the next instruction: a size of 3 gives offset + 3, and a variable instruction
	 * with length word 5 gives offset + 6, since the length word does not count itself.
	 */
	private static int nextOpcodeOffset(int offset)
    {
        int opCode = codeBytes[offset];
        // Words from -32768 to -32568 become indices 0 to 200 into codeTable.
        if(opCode <= -32568)
            opCode = codeTable[opCode - -32768];
        int size = opcodeSizes[opCode & 0xff];
        if(size == -2)
            return offset + codeBytes[offset + 1] + 1;
        else
            return offset + size;
	}
    
    
	/**
	 * Returns the opcode followed by its operands, with table indices replaced by their codeTable
	 * values. For a variable instruction the length word is skipped and not counted, so runScene
	 * adds one when computing the next offset.
	 */
	private static int[] decodeOpcode(int offset)
    {
        int opCode = codeBytes[offset];
        if(opCode <= -32568)
            opCode = codeTable[opCode - -32768];
        argCount = opcodeSizes[opCode & 0xff];
        boolean isVar = argCount == -2;
        if(isVar)
            argCount = codeBytes[offset + 1];
        int opd[] = new int[argCount];
        opd[0] = opCode;
        offset++;
        if(isVar)
            offset++;
        for(int i = 1; i < argCount; i++)
        {
            int opd_i = codeBytes[offset];
            if(opd_i <= -32568)
                opd_i = codeTable[opd_i - -32768];
            opd[i] = opd_i;
            offset++;
        }

        return opd;
	}
    
    /**
     * Writes currentEntry into the entry slot of the frame now on top, so popFrame can return
     * there. switchState then writes the new frame at callDepth before callDepth grows by two.
     */
    private static void pushFrame(int tempState)
    {
		pushJump();
		if (callDepth > 0)
			frameStack[callDepth-2 + 1] = currentEntry;
        
		int newState = tempState;
		int newEntry = 0;
        
		switchState(newState,newEntry);
		callDepth += 2;
	}
	
	/**
	 * Returns to the caller's state and saved entry. With no caller left, menuTimer2 becomes -1,
	 * which makes beginScene do nothing. Setting bossFight stops a runScene in progress.
	 */
	private static void popFrame()
    {
		if (callDepth  <= 0)
			return;
        
		clipBuffer = null;
		resetKeyCounters(3);
        
		popJump();
		callDepth -= 2; 
        
		if (callDepth >= 2)
        {
			int newState = frameStack[callDepth-2 + 0];
			int newEntry = frameStack[callDepth-2 + 1];
            
			switchState(newState, newEntry);
		}
        else
        {//no caller
			menuTimer2 = -1;
		}

		bossFight = true;
		gameWon = true;
	}
    
	public static void clearFrameStack()
    {
		// Each stacked screen took two ints and one pushJump, so callDepth 6 lowers jumpDepth by
		// 3.
		jumpDepth -= callDepth / 2;
		callDepth = 0;
		clipBuffer = null;
	}
    
	/**
	 * None of the push or pop helpers check bounds; an overrun or an underrun throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void pushData(int value)
    {
		dataStack[dataSp++] = value;
	}
    
	private static int popData()
    {
		int value;
		value = dataStack[--dataSp];
		return value;
	}
	
	private static int popValue()
    {
		int value;
		value = stackSlots[--stackBase];
		return value;
	}
	
	private static void pushValue(int value)
    {
		stackSlots[stackBase++] = value;
	}
    
	/**
	 * Pushes a call frame and points execution at the start of newState. stackBase first skips the
	 * pendingArgs slots, then their count, values[min] to values[min + max - 1], max, newEntry as
	 * the return offset and the caller's state are pushed. runScene pops these in reverse.
	 */
	private static void enterState(int newState, int newEntry, int values[], int min, int max)
    {
		stackBase += pendingArgs;
		pushValue(pendingArgs);
		pendingArgs = 0;
        
		for (int i = min; i < min + max; i++)
			pushValue(values[i]);
        
		pushValue(max);
		pushValue(newEntry);
        
		pushValue(menuTimer2);
		// Setting both offsets means that when runScene copies jumpTarget into pcStart, a call
		// made during a command continues at the new script's first instruction.
		pcStart =  mapSizes[ newState ];
		jumpTarget = pcStart;
		menuTimer2 = newState;
	}
   
    /**
     * Does nothing if newState is already current. Otherwise it forces a full redraw, chooses
     * nextState, writes the frame at callDepth without raising it, and resets the per-screen
     * tables.
     */
    private static void switchState(int newState, int newEntry)
    {
		int oldEntry = currentEntry;
        
		if (newState == menuTimer2)
			return;
        
		drawPass = 1;
		drawMode = 1;
		redrawFlags = -1;
		minScore = -10000000;
		// State 21 leads to 24, and 12 leads to 12 with currentChar reset. States 24 and 15 lead
		// to 12 if extraRetry, else 18 if retryPending, else 24, and the retry request is
		// consumed.
		if (newState == 21)
        {
			nextState = 24;
		}
        else if (newState == 12)
        {
			currentChar = 0;
			nextState = 12;
		}
        else if (newState == 24 || newState == 15)
        {
			nextState = extraRetry ? 12 : (retryPending ? 18 : 24);
			retryPending = false;
		}
        
		pressedKeys = 0;
		frameStack[callDepth + 0] = newState;
		frameStack[callDepth + 1] = oldEntry;
        
		menuTimer2 = newState;
		// States 10 to 21 always start at entry 1 and state 106 at currentChar, whatever newEntry
		// was passed.
		if (menuTimer2 >= 10 && menuTimer2 <= 21)
			newEntry = 1;
		else if (menuTimer2 == 106)
			newEntry = currentChar;
        
		currentEntry = newEntry;
		bossFight = true;
		pendingScreen = 1;
		blinkTick = 0;
        
        
		initSprites();
        
		longTable = new long[14];
		flagsA = new boolean[14];		

        {
			// All 60 entries start unused but marked for redraw; itemLimit 0 keeps selectNext idle
			// until beginScene counts the entries.
			for (int i = 0; i < 60; i++)
            {
				entryIndices[i] = -1;
				flagsC[i] = true;
			}
			needsRedraw = true;
			itemLimit = 0;	
		}

		// animTable slots 102 to 121 pair with actionDone2 slots 0 to 19.
		for (int i = 102; i < 122; i++)
        {
			animTable[i] = -10000000;
			actionDone2[i -102] = true;
		}
        
        
        resetKeyCounters(3);
	}
    
	private static void initSprites()
    {
		spriteObjects = new Sprite2[20];
		slotKeys = new int[20];
		for (int i = 0; i < 20; i++)
			slotKeys[i] = -1;
	}
	
	/**
	 * Setting action to -1 first means setAction never finds its argument already stored.
	 */
	private static void resetSprites()
    {
		for (int x = 0; x < 20; x++)
        {
			if (spriteObjects[x] == null)
				continue;
                
			short act = spriteObjects[x].action;
			spriteObjects[x].action = -1;
			spriteObjects[x].setAction(act);
		}
	}
	
	private static void resetState2()
    {
		clearFrameStack();
		menuTimer2 = -1;
	}
	
	/**
	 * Moves the selection by pendingScreen with wrap-around, storing the old entry's index in
	 * animTable[68] and marking both entries for redraw. With itemLimit 5, entry 4 plus 1 gives 0,
	 * and entry 0 minus 1 gives 4.
	 */
	private static void selectNext()
    {
		if (itemLimit == 0)
			return;
        
		if (entryIndices[     currentEntry  ] < 0)
			return;
        
		animTable[68] = entryIndices[currentEntry];
		flagsC[ entryIndices[currentEntry] ] = true;
        
		currentEntry += pendingScreen;
		if (currentEntry < 0)
			currentEntry = itemLimit - 1;
        
		if (currentEntry >= itemLimit)
			currentEntry = 0;
        
		flagsC[ entryIndices[ currentEntry ] ] = true;
        
		{
			minScore = -10000000;
			redrawFlags |= 8192;
			needsRedraw = true;
		}
	}
	
	/**
	 * Runs the screen's script once from a root frame whose return offset is -1, with clipping
	 * opened to the full 176x220 screen. The entry count found becomes itemLimit. Unless the
	 * script switched screens, drawMode drops to 0, so the forced full draw lasts a single pass.
	 */
	private static void beginScene()
    {
		if (menuTimer2 < 0)
			return;
        
		activeGraphics = screenGraphics;
		scrollLimit = -9999999;
		prepareScene();
		focusIndex = 0;
		hintText = null;
		hoverIndex  = -1;
		scrollStep = 0;
		dragX = dragY = 0;
		highlightIndex = -1;
		extraIndex = -1;
		bossFight = false;
		gameWon = false;
		blinkTick = 0;
		entryTop = 0;
		enterState(menuTimer2, -1, null, 0, 0);
        
		{
			cursorLeft = cursorTop = -1;
		}
        
		screenGraphics.setClip(0, 0, 176, 220);
		if(drawGraphics != null)
            drawGraphics.setClip(0, 0, 176, 220);
        
		runScene();
		itemLimit = entryTop;
		skipDraw = false;
		for (int i = 0; i < 60; i++)
			flagsC[i] = false;
		needsRedraw = false;
		// -9999999 means the script set no scroll limit.
		if (scrollLimit != -9999999)
        {
			animTable[57] = scrollLimit;
		}
		if (!bossFight)
			drawMode = 0;
        
		redrawFlags &= ~32;
		finishScene();
	}
	
	/**
	 * Interprets until the frame pushed by beginScene is popped. Low byte 11 is skipped without
	 * running. Other instructions get their operands resolved and run with output redirected to
	 * drawGraphics in pass 2. At a script's end the caller's state and return offset come back,
	 * and the frame's values and reserved slots are dropped.
	 */
	private static void runScene()
    {
		int startState = menuTimer2;
		int startBase = stackBase;
        
		pcStart =  mapSizes[menuTimer2];
        
		while (stackBase >= startBase)
        {
			while (pcStart < mapSizes[menuTimer2+1])
            {
				argsCur = decodeOpcode(pcStart);
				jumpTarget = pcStart + argCount;
                
				readOpcode();
                if(opcodeSizes[commandPhase] == -2)
                    jumpTarget++;
                
				if (commandPhase != 11)
                {
					{
						drawEnabled = skipDraw || drawMode == 1 || drawPass == 1 || drawPass == drawMode || (drawPass == 2 && drawGraphics == null) || (redrawFlags & 32) != 0 || (drawPass == 4 && needsRedraw);
					}

					{
						argsPrev =  argsCur;
						decodeArgs();
					}

					Sprite.setTarget(drawPass == 2 && drawGraphics != null? drawGraphics: screenGraphics);
					Graphics tempg = screenGraphics;
					screenGraphics = (drawPass == 2 && drawGraphics != null? drawGraphics: screenGraphics);
					executeCommand();
					screenGraphics = tempg;
					Sprite.setTarget( screenGraphics );
				}
                
				// A screen change aborts interpretation and empties the stack.
				if (bossFight)
                {
					stackBase = 0;
					return;
				}
				pcStart = jumpTarget;
			}   
            
			int newState = popValue();
			// The root frame's saved state is not restored here; startState is put back after the
			// loop.
			if (stackBase >= startBase && newState >= 0)
				menuTimer2 = newState;
            
			pcStart = popValue();
			int popCount = popValue();
			stackBase -= popCount;
			pendingArgs = popValue();
			stackBase -= pendingArgs;
		}
        
		menuTimer2 = startState;
	}
	
	/**
	 * Because + binds before <<, bit i + 7 of the opcode word marks operand i as a reference, and
	 * the next operand is then its index. Kind 30 reads a slot above stackBase, kind 33 reads
	 * animTable[102 + index] shifted right by 8, and any other kind reads frame value n,
	 * counted from 1.
	 */
	private static void decodeArgs()
    {
		int flags = argsPrev[0] & ~255;
		int count = 0;
		for (int i = 1; i < argsPrev.length; i++)
        {
			int flagIndex = 1 << (i-1) + 8;
			if ((flags & flagIndex) == 0)
            {
				count++;
				pushData(argsPrev[i]);
				continue;
			}
            if (argsPrev[i] == '\036') { // '\036'
				count++;
				pushData(stackSlots[stackBase + argsPrev[i + 1]]);
				i++;
			}
			else if (argsPrev[i] == '!') {
				count++;
				pushData(animTable[102 + argsPrev[i + 1]] >> 8);
				i++;
			}
			else {
				count++;
				// stackSlots[stackBase - 3] is the frame's value count: with stackBase 10 and
				// count 2 the values sit at 5 and 6, so index 1 reads slot 5.
				pushData(stackSlots[(stackBase - 3 - stackSlots[stackBase - 3]) + argsPrev[i + 1] - 1]);
				i++;				
			}
            
		}

		// Popping in reverse puts the first argument at argBuffer2[1]; index 0 is left untouched.
		argsCur = argBuffer2;
		for (argCount = count; count > 0; count--)
			argBuffer2[count] = popData();
        
	}

    /**
     * The low byte both indexes opcodeSizes and selects the command.
     */
    private static void readOpcode() 
    {
        commandPhase = argsCur[0] & 0xff;
    }

}
