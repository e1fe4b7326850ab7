/*
 * Runs the game's scripted screens and menus on a Canvas and applies what their scripts decide.
 * Each frame, updateFrame enters the current scene's script block, runs it, and then reads fixed
 * slots of the shared menuValues array to change game state, sound, vibration, difficulty and
 * Bluetooth, or to pop the scene. Scenes sit on callStack as pairs of scene id and selected index:
 * pushScene and popScene move along it, and setScene resets the per-scene layout and input state.
 * Script code is packed shorts decoded by readArgs and skipInstruction, and it runs on two int
 * stacks, bulletX for values and bulletY for call frames. snapshotState keeps one copy of the
 * script and entity state, and musicPending records that a copy exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
   private static int[] tileIndex;
   private static int dimCount;
   private static int[][] tileMap;
   /**
    * setScene sets every bit (-1), and updateFrame clears only the 32 bit after each run, because
    * -33 keeps all the other bits.
    */
   private static int dirtyFlags;
   static Screen[] sprites;
   private static Screen activeSprite;
   private static BluetoothLink engine;
   static int difficulty;
   private static int pauseDepth;
   private static int cursorIndex;
   private static int fadeTarget;
   private static boolean vibrateOn;
   private static int animFrame;
   private static int animLimit;
   private static int cursorX;
   private static int cursorY;
   private static long lastTime;
   static int gameState2;
   private static boolean inputLocked;
   static int difficulty2;
   private static byte[] dataBlob;
   private static byte[] commands;
   private static int[] colorTableAlt;
   private static int[] cellTypes;
   private static int[] cellState;
   /**
    * snapshotState walks exactly 80 slots of this array and skips null entries.
    */
   private static Unit[] bullets;
   private static int[] cooldowns;
   static int[][] allyTable;
   private static int allyCount;
   public static int cameraX2;
   static int cursorRow;
   private static byte[] flagBytes;
   static int[][] cellCounts;
   static int[][] animSequences;
   public static Unit cursorUnit;
   public static Unit[] buildings;
   public static int cameraX3;
   private static int eventHead;
   private static int eventTail;
   private static boolean animating;
   private static boolean canSave;
   private static int campaignStage;
   private static boolean buttonHeld;
   private static int[] barWidth;
   private static int[] barOffsets;
   private static int stepIndex;
   static int activeIndex;
   static int chapterEndMark;
   private static int exitCode;
   private static boolean delayed;
   private static Unit hero;
   private static int actionType;
   private static boolean bossMode;
   static boolean debugFlag;
   private static int[] chargeLevels;
   private static boolean bossAlerted;
   private static int lastPage;
   private static int hudCount;
   private static int lastAction;
   private static int caseState;
   private static boolean canReturn;
   private static boolean saveRequested;
   static boolean btReady;
   static boolean btConnected;
   private static int btPhase;
   static boolean btConnecting;
   private static int btStep;
   /**
    * The first snapshotState call clears this, as does clearCaches; later calls set it to their
    * restore argument.
    */
   private static boolean pendingRefresh;
   /**
    * True once snapshotState has stored a snapshot; after that a call with save false only
    * restores and keeps the stored copy.
    */
   private static boolean musicPending;
   private static boolean musicEnabled;
   private static int[] hpCaps;
   private static Unit[] queueUnits;
   private static int[] queueScreenX;
   private static int[] queueScreenY;
   private static int[] queueFlagsEx;
   private static int[] queueParam;
   /**
    * Flat int layout written and read by snapshotState; both branches must walk the sections in
    * the same order.
    */
   private static int[] savedState;
   private static Unit[] savedEntityList;
   /**
    * Entries from -32768 to -32568 are not literal values: each is an index into codeTable, offset
    * by 32768.
    */
   private static short[] packedCode;
   private static int[] codeTable;
   /**
    * Start position in packedCode of each scene's script block; enterScene jumps here.
    */
   private static int[] blockOffsets;
   /**
    * Instruction length in shorts, opcode included, indexed by the opcode's low 8 bits; -2 means
    * the length is stored in the next short.
    */
   private static int[] opLength;
   /**
    * Shared with the scripts: they write requests into fixed slots, and updateFrame reads those
    * slots after each run.
    */
   private static int[] menuValues;
   /**
    * Value stack used by pushInt and popInt, with intStackTop pointing at the next free slot.
    */
   private static int[] bulletX;
   /**
    * Call-frame stack used by pushValue and popValue, with frameBase pointing at the next free
    * slot.
    */
   private static int[] bulletY;
   private static int[] choiceIds;
   private static int[] choiceValues;
   private static int[][] anchorPoints;
   private static Unit[] effects2;
   private static int[] effectTimer;
   private static long[] achievementTimes;
   private static boolean[] achieved;
   private static boolean[] activeFlags;
   /**
    * True for every slot on the first run after setScene, and cleared at the end of each
    * updateFrame.
    */
   private static boolean[] dirtyFlags2;
   private static boolean fastMode;
   private static int intStackTop;
   private static int frameBase;
   private static int frameDepth;
   /**
    * Counts two entries per open scene (id and index), so stackDepth / 2 is the number of scenes.
    */
   private static int stackDepth;
   private static int[] callStack;
   /**
    * -1 when no scene is open; updateFrame then returns at once.
    */
   static int currentScene;
   private static int argCount;
   private static int pc;
   private static int nextPc;
   private static int lastMenuItem;
   private static int lastHover;
   private static int anchorX;
   private static Screen activeCursor;
   private static int hoverItem;
   private static int itemCount;
   private static int layoutX;
   private static int layoutY;
   private static int altFrame;
   private static int pressedItem;
   private static int cursorStep;
   private static int drawPass;
   private static int layoutPass;
   private static Graphics backBuffer2;
   private static Image pendingImage;
   private static int scrollPos;
   private static Graphics backdropGraphics;
   private static int drawCount;
   private static int choiceCount;
   private static int lastChoiceCount;
   private static int currentIndex;
   /**
    * If this is still true after the script run, updateFrame keeps drawPass and skips the
    * game-state switch; setScene and popScene set it.
    */
   private static boolean halted;
   private static boolean sceneLocked;
   private static int scoreSave;
   static boolean inSubroutine;
   private static int sceneDepth;
   private static boolean hasPendingLevel;
   private static byte blockBase;
   private static short activeTile;
   static Unit[] cellEntries;
   static short[] cellNext;
   static short[] cellHead;
   private static int frameStamp;
   static int moveStamp;
   private static int clipX;
   private static int clipRight;
   private static int clipY;
   private static int clipBottom;
   private static Unit[] buildings2;
   /**
    * Number of live entries at the front of buildings2 that snapshotState walks.
    */
   private static int spriteCount;
   static Unit[] allEntities;
   private static int[] drawOrder;
   private static Unit[] extraEntities;
   private static byte recentIndex;
   static byte[] byteFlags;
   private static boolean musicOn;
   private static boolean sfxOn;
   private static int firedFrames;
   private static Graphics screenGraphics = null;
   static int gameState;

   /**
    * Stores a snapshot of the script state and all entities, or restores the stored one.
    */
   private static void snapshotState(boolean save, boolean restore) {
      int[] state = null;
      Unit[] entities = null;

      int pos;
      // Clearing selected on every group first lets saveEntity mark each unit as done, so a unit
      // held in more than one list is saved or restored only once per call.
      for(pos = 0; pos < spriteCount; ++pos) {
         buildings2[pos].selected = false;
      }

      for(pos = 0; pos < 80; ++pos) {
         if (bullets[pos] != null) {
            bullets[pos].selected = false;
         }
      }

      for(pos = 0; pos < cameraX3; ++pos) {
         if (buildings[pos] != null) {
            buildings[pos].selected = false;
         }
      }

      for(pos = 0; pos < Unit.replayCount; ++pos) {
         if (Unit.replayQueue[pos] != null) {
            Unit.replayQueue[pos].selected = false;
         }
      }

      for(pos = 0; pos < spriteCount; ++pos) {
         saveEntity(buildings2[pos], save, restore);
      }

      for(pos = 0; pos < 80; ++pos) {
         if (bullets[pos] != null) {
            saveEntity(bullets[pos], save, restore);
         }
      }

      for(pos = 0; pos < cameraX3; ++pos) {
         if (buildings[pos] != null) {
            saveEntity(buildings[pos], save, restore);
         }
      }

      for(pos = 0; pos < Unit.replayCount; ++pos) {
         if (Unit.replayQueue[pos] != null) {
            saveEntity(Unit.replayQueue[pos], save, restore);
         }
      }

      // A new snapshot is built on the first call or whenever save is asked for; otherwise the
      // stored one is kept so that it can be restored.
      if (!musicPending || save) {
         // The size is the sum of the sections written below. For example, two ally rows of 3 ints
         // each take 1 + 2 * (1 + 3) = 9 ints.
         state = new int[16 + cooldowns.length + (allyCount << 2) + cellHead.length + (cellNext == null ? 0 : cellNext.length) + drawOrder.length + chargeLevels.length];
         System.arraycopy(cooldowns, 0, state, 0, cooldowns.length);
         pos = cooldowns.length;
         state[pos] = allyCount;
         ++pos;

         // Each ally row is stored as its length followed by its contents, so rows can have
         // different lengths and restore can reallocate each one.
         for(int j = 0; j < allyCount; ++j) {
            state[pos] = allyTable[j].length;
            ++pos;
            System.arraycopy(allyTable[j], 0, state, pos, allyTable[j].length);
            pos += allyTable[j].length;
         }

         // No length is stored for cellHead because restore writes back into the existing array,
         // but cellNext's length is stored because restore allocates a new array.
         for(int j = 0; j < cellHead.length; ++j) {
            state[pos + j] = cellHead[j];
         }

         pos += cellHead.length;
         state[pos] = cellNext.length;
         ++pos;

         for(int j = 0; j < cellNext.length; ++j) {
            state[pos + j] = cellNext[j];
         }

         pos += cellNext.length;
         state[pos] = frameStamp;
         ++pos;
         state[pos] = moveStamp;
         ++pos;
         state[pos] = activeTile;
         ++pos;
         state[pos] = clipX;
         ++pos;
         state[pos] = clipRight;
         ++pos;
         state[pos] = clipY;
         ++pos;
         state[pos] = clipBottom;
         ++pos;
         state[pos] = spriteCount;
         ++pos;
         System.arraycopy(drawOrder, 0, state, pos, drawOrder.length);
         pos += drawOrder.length;
         // Only the size of cellEntries is kept here; restore allocates a new array of that size
         // and fills it from the entity list.
         state[pos] = cellEntries.length;
         ++pos;
         state[pos] = Unit.replayCount;
         ++pos;
         state[pos] = Unit.deathQueueSize;
         ++pos;
         state[pos] = recentIndex;
         ++pos;

         for(int j = 0; j < 2; ++j) {
            state[pos] = chargeLevels[j];
            ++pos;
         }

         // The entity arrays are joined in a fixed order, and restore splits them back using the
         // current array lengths, so those lengths must match the ones saved.
         entities = new Unit[allEntities.length + bullets.length + cellEntries.length + buildings2.length + Unit.replayQueue.length + Unit.deathQueue.length + extraEntities.length];
         System.arraycopy(allEntities, 0, entities, 0, allEntities.length);
         pos = allEntities.length;
         System.arraycopy(bullets, 0, entities, pos, bullets.length);
         pos += bullets.length;
         System.arraycopy(cellEntries, 0, entities, pos, cellEntries.length);
         pos += cellEntries.length;
         System.arraycopy(buildings2, 0, entities, pos, buildings2.length);
         pos += buildings2.length;
         System.arraycopy(Unit.replayQueue, 0, entities, pos, Unit.replayQueue.length);
         pos += Unit.replayQueue.length;
         System.arraycopy(Unit.deathQueue, 0, entities, pos, Unit.deathQueue.length);
         pos += Unit.deathQueue.length;
         System.arraycopy(extraEntities, 0, entities, pos, extraEntities.length);
      }

      // When save and restore are both true, state has already been built from the live values, so
      // the old snapshot is loaded and the new one then replaces it: the two are swapped.
      if (musicPending && restore) {
         pos = 0;
         int[] data = savedState;
         System.arraycopy(data, pos, cooldowns, 0, cooldowns.length);
         pos += cooldowns.length;
         allyCount = data[pos];
         ++pos;

         for(int j = 0; j < allyCount; ++j) {
            int length = data[pos];
            ++pos;
            allyTable[j] = new int[length];
            System.arraycopy(data, pos, allyTable[j], 0, allyTable[j].length);
            pos += allyTable[j].length;
         }

         for(int j = 0; j < cellHead.length; ++j) {
            cellHead[j] = (short)data[pos + j];
         }

         pos += cellHead.length;
         int length = data[pos];
         ++pos;
         cellNext = new short[length];

         for(int j = 0; j < cellNext.length; ++j) {
            cellNext[j] = (short)data[pos + j];
         }

         pos += cellNext.length;
         // activeTile is read back through a short cast, so it returns as a 16-bit value.
         frameStamp = data[pos];
         ++pos;
         moveStamp = data[pos];
         ++pos;
         activeTile = (short)data[pos];
         ++pos;
         clipX = data[pos];
         ++pos;
         clipRight = data[pos];
         ++pos;
         clipY = data[pos];
         ++pos;
         clipBottom = data[pos];
         ++pos;
         spriteCount = data[pos];
         ++pos;
         System.arraycopy(data, pos, drawOrder, 0, drawOrder.length);
         pos += drawOrder.length;
         int count = data[pos];
         ++pos;
         cellEntries = new Unit[count];
         Unit.replayCount = data[pos];
         ++pos;
         Unit.deathQueueSize = data[pos];
         ++pos;
         recentIndex = (byte)data[pos];
         ++pos;

         for(int j = 0; j < 2; ++j) {
            chargeLevels[j] = data[pos];
            ++pos;
         }

         // The entity list is split back in the same order it was joined at save time.
         pos = 0;
         Unit[] saved = savedEntityList;
         System.arraycopy(saved, pos, allEntities, 0, allEntities.length);
         pos += allEntities.length;
         System.arraycopy(saved, pos, bullets, 0, bullets.length);
         pos += bullets.length;
         System.arraycopy(saved, pos, cellEntries, 0, cellEntries.length);
         pos += cellEntries.length;
         System.arraycopy(saved, pos, buildings2, 0, buildings2.length);
         pos += buildings2.length;
         System.arraycopy(saved, pos, Unit.replayQueue, 0, Unit.replayQueue.length);
         pos += Unit.replayQueue.length;
         System.arraycopy(saved, pos, Unit.deathQueue, 0, Unit.deathQueue.length);
         pos += Unit.deathQueue.length;
         System.arraycopy(saved, pos, extraEntities, 0, extraEntities.length);
      }

      if (!musicPending || save) {
         savedState = state;
         savedEntityList = entities;
      }

      // The first call only records the snapshot and raises musicPending; later calls report
      // through pendingRefresh whether a restore took place.
      if (musicPending) {
         pendingRefresh = restore;
      } else {
         pendingRefresh = false;
         musicPending = true;
      }
   }

   // Saves and/or restores one entity; the selected flag keeps it from being handled twice.
   private static void saveEntity(Unit unit, boolean save, boolean restore) {
      // The unit was already handled in this pass through another list.
      if (unit.selected) {
			return;
		} else {
			int[] state = null;
			Unit[] passengers = null;
			// The unit's state is captured before any load, so that save together with restore
			// swaps the live and stored state, just as snapshotState does.
			if (!musicPending || save) {
				state = unit.saveState();
				passengers = unit.getPassengers();
			}

			// extraData and carried hold the unit's stored snapshot from an earlier save.
			if (unit.extraData != null && musicPending && restore) {
				unit.loadState(unit.extraData);
			}

			if (unit.carried != null && musicPending && restore) {
				unit.setPassengers(unit.carried);
			}

			if (!musicPending || save) {
				unit.extraData = state;
				unit.carried = passengers;
			}

			unit.selected = true;
		}
   }

   /**
    * Drops the snapshot and clears musicPending, so the next snapshotState call starts a fresh
    * one.
    */
   private static void clearCaches() {
      hpCaps = null;
      queueUnits = null;
      queueScreenX = null;
      queueScreenY = null;
      queueFlagsEx = null;
      queueParam = null;
      savedState = null;
      savedEntityList = null;
      Unit.replayQueue = null;
      musicPending = false;
      pendingRefresh = false;
   }

   // Returns the position of the instruction that follows the one at pos.
   private static int skipInstruction(int pos) {
      int op = packedCode[pos];
      int offset = pos;
      // Values from -32768 to -32568 are expanded through codeTable; for example, -32760 becomes
      // codeTable[8].
      if (op <= -32568) {
         op = codeTable[op - -32768];
      }

      int operandSize = opLength[op & 255];
      // A normal instruction spans operandSize shorts. A wide one (-2) spans its stored count plus
      // 1: for a stored count of 4 it spans the opcode, the count and 3 arguments, which is 5
      // shorts, and this matches what readArgs consumes.
      pos = operandSize == -2 ? offset + packedCode[offset + 1] + 1 : offset + operandSize;
      return pos;
   }

   // Decodes the instruction at pos into its opcode followed by its arguments.
   private static int[] readArgs(int pos) {
      int raw = packedCode[pos];
      int op = raw;
      if (raw <= -32568) {
         op = codeTable[raw - -32768];
      }

      // argCount is left in the static field as well as used here.
      boolean isWide = (argCount = opLength[op & 255]) == -2;
      if (isWide) {
         argCount = packedCode[pos + 1];
      }

      // args[0] is the opcode, so a fixed-length instruction yields opLength entries, which is one
      // for each short it spans.
      int[] args = new int[argCount];
      int i = 0;
      int out = i + 1;
      args[i] = op;
      ++pos;
      // A wide instruction also skips its count short before the arguments.
      if (isWide) {
         ++pos;
      }

      // Arguments in the indexed range are expanded through codeTable in the same way as opcodes.
      for(i = 1; i < argCount; ++i) {
         op = raw = packedCode[pos];
         if (raw <= -32568) {
            op = codeTable[raw - -32768];
         }

         args[out] = op;
         ++out;
         ++pos;
      }

      return args;
   }

   private static void pushScene(int sceneId) {
      saveFrame();
      // The current selection is stored in the top pair's index slot, so that popScene can return
      // to the same item.
      if (stackDepth > 0) {
         callStack[stackDepth - 1] = currentIndex;
      }

      setScene(sceneId, 0);
      // setScene wrote the new pair at callStack[stackDepth]; raising the depth by two makes that
      // pair the top.
      stackDepth += 2;
   }

   private static void popScene() {
      if (stackDepth <= 0) {
         return;
      }

      pendingImage = null;

      resetInput(3);
      clearFrame();
      stackDepth-=2;
      // If a pair remains, its scene is reopened with its saved index: a depth of 4 drops to 2 and
      // reopens callStack[0] at index callStack[1].
      if (stackDepth >= 2) {
         setScene(callStack[stackDepth - 2], callStack[1 + (stackDepth - 2)]);
      } else {
         // With no scene left, updateFrame stops running scripts.
         currentScene = -1;
      }

      // Halting stops updateFrame from applying this frame's game-state change after the pop.
      halted = true;
      sceneLocked = true;
   }

   private static void discardScenes() {
      // Removes the open scenes from sceneDepth at two stack entries each; for example, a depth of
      // 6 subtracts 3.
      sceneDepth -= stackDepth / 2;
      stackDepth = 0;
      pendingImage = null;
   }

   private static void pushInt(int value) {
      bulletX[intStackTop++] = value;
   }

   private static int popInt() {
      return bulletX[--intStackTop];
   }

   private static int popValue() {
      return bulletY[--frameBase];
   }

   private static void pushValue(int value) {
      bulletY[frameBase++] = value;
   }

   // Pushes a call frame and jumps to the start of the given script block.
   private static void enterScene(int scene, int result, int[] args, int offset, int count) {
      // The new frame starts above the caller's locals. It holds the old frameDepth, the
      // arguments, their count, the result slot and the caller's scene, so two arguments push five
      // values.
      frameBase += frameDepth;
      pushValue(frameDepth);
      frameDepth = 0;

      int i;
      for(i = offset; i < offset + count; ++i) {
         pushValue(args[i]);
      }

      pushValue(count);
      pushValue(result);
      pushValue(currentScene);
      // pc and nextPc both start at the block's first instruction.
      nextPc = pc = blockOffsets[scene];
      currentScene = scene;
   }

   private static void setScene(int sceneId, int selection) {
      // Re-entering the current scene changes nothing, not even callStack.
      if (sceneId == currentScene) {
			return;
		} else {
			layoutPass = 1;
			drawPass = 1;
			dirtyFlags = -1;
			scrollPos = -10000000;
			if (sceneId == 19) {
				caseState = 24;
			} else if (sceneId == 12) {
				activeIndex = 0;
				caseState = 12;
			} else if (sceneId == 22 || sceneId == 15) {
				// A pending save request takes priority (12), then a return request (18), and
				// otherwise 24; canReturn is used up here.
				caseState = saveRequested ? 12 : (canReturn ? 18 : 24);
				canReturn = false;
			}

			firedFrames = 0;
			// The pair is written at the current top; only pushScene raises stackDepth past it.
			callStack[stackDepth] = sceneId;
			callStack[stackDepth + 1] = currentIndex;
			currentScene = sceneId;
			// Scenes 10 to 19 always start on item 1, and scene 103 starts on activeIndex; all
			// others use the selection passed in.
			if (sceneId >= 10 && sceneId <= 19) {
				currentIndex = 1;
			} else if (currentScene == 103) {
				currentIndex = activeIndex;
			} else {
				currentIndex = selection;
			}

			int l;
			halted = true;
			cursorStep = 1;
			drawCount = 0;

			allocPools();
			achievementTimes = new long[14];
			achieved = new boolean[14];

			for(l = 0; l < 60; ++l) {
				choiceIds[l] = -1;
				dirtyFlags2[l] = true;
			}

			fastMode = true;
			lastChoiceCount = 0;

			// Slots 102 to 121 of menuValues are reset, together with activeFlags 0 to 19, which
			// match them one to one.
			for(l = 102; l < 122; ++l) {
				menuValues[l] = -10000000;
				activeFlags[l - 102] = true;
			}

			resetInput(3);
		}
   }

   private static void allocPools() {
      effects2 = new Unit[20];
      effectTimer = new int[20];

      // Every one of the 20 effect slots starts with a timer of -1; updateFrame calls this again
      // when menuValues[62] is 1.
      for(int i = 0; i < 20; ++i) {
         effectTimer[i] = -1;
      }
   }

   // Runs the current script block for this frame and applies the values it has set.
   private static void updateFrame() {
      if (currentScene < 0) {
			return;
		} else {
			backdropGraphics = screenGraphics;
			// This value shows whether the script stored a score; menuValues[57] is updated only
			// if it changed.
			scoreSave = -9999999;
			resetView();

			anchorX = 0;
			activeCursor = null;
			hoverItem = -1;
			itemCount = 0;
			layoutX = 0;
			layoutY = 0;
			altFrame = -1;
			pressedItem = -1;
			halted = false;
			sceneLocked = false;
			drawCount = 0;
			choiceCount = 0;
			// The scene's own block is entered with result -1 and no arguments.
			enterScene(currentScene, -1, null, 0, 0);

			lastMenuItem = -1;
			lastHover = -1;
			// The clip is reset to the full 240 by 320 screen so that clips left from the last
			// frame don't cut the script's drawing.
			screenGraphics.setClip(0, 0, 240, 320);
			if (backBuffer2 != null) {
				backBuffer2.setClip(0, 0, 240, 320);
			}

			executeScript();

			lastChoiceCount = choiceCount;
			inSubroutine = false;

			// The dirty flags cover only the first run after setScene, so they are cleared here.
			for(int i = 0; i < 60; ++i) {
				dirtyFlags2[i] = false;
			}

			fastMode = false;
			if (scoreSave != -9999999) {
				menuValues[57] = scoreSave;
			}

			if (!halted) {
				drawPass = 0;
			}

			dirtyFlags &= -33;
			// Scene 103 is skipped because there activeIndex sets currentIndex instead of
			// following slot 67.
			if (currentScene != 103 && activeIndex != menuValues[67]) {
				activeIndex = menuValues[67];
				recalcPopulation();
			}

			if (musicOn != (menuValues[1] == 1)) {
				musicOn = !musicOn;
			}

			// Turning effects off also clears hasPendingLevel and cancels pending work; turning
			// them on needs nothing more.
			toggleSound: {
				if (sfxOn != (menuValues[47] == 1)) {
					sfxOn = !sfxOn;
					if (sfxOn) {
						break toggleSound;
					}

					hasPendingLevel = false;
					cancelPending();
				}
			}

			// Turning vibration on gives a 200 ms vibration as feedback, and either change is
			// saved.
			if (vibrateOn != (menuValues[15] == 1)) {
				vibrateOn = menuValues[15] == 1;
				if (vibrateOn) {
					Display.getDisplay(GloftPZSF.midlet).vibrate(200);
				}

				saveGame();
			}

			if (musicEnabled != (menuValues[97] == 1)) {
				musicEnabled = menuValues[97] == 1;
				saveGame();
			}

			// A halted frame keeps the current game state; any other frame switches to the state
			// in slot 0.
			if (!halted && gameState != menuValues[0]) {
				if (menuValues[0] == 90) {
					lastPage = currentIndex;
				}

				if (menuValues[0] == 11 && (currentScene == 12 || currentScene == 22)) {
					saveRequested = false;
				}

				// States 21 and 22 keep the scene stack, and every other state discards it.
				if (menuValues[0] != 21 && menuValues[0] != 22) {
					discardScenes();
				}

				setGameState(menuValues[0]);
				if (isModeTwo() && menuValues[0] == 11) {
					engine.sendPair((byte)9, (byte)1);
					btConnected = true;
				}
			}

			gameState2 = menuValues[14];
			if (difficulty != menuValues[16]) {
				difficulty = menuValues[16];
				saveGame();
			}

			inSubroutine = menuValues[88] == 1;
			if (menuValues[87] == 1) {
				sprites[142].setState(0);
			}

			// Sprites 11 to 127 are released, except the eight ids listed.
			if (menuValues[91] == 1) {
				cellCounts = null;

				for(int i = 11; i < 128; ++i) {
					if (i != 93 && i != 91 && i != 105 && i != 29 && i != 114 && i != 113 && i != 116 && i != 47 && sprites[i] != null) {
						sprites[i].release();
						sprites[i] = null;
					}
				}
			}

			if (menuValues[82] == 1) {
				--difficulty;
				// In scene 20 this moves to scene 22 and returns at once, so no later slot is
				// handled this frame.
				if (currentScene == 20) {
					exitCode = 0;
					setScene(22, 0);
					return;
				}
			}

			if (menuValues[2] == 1) {
				setGameState(-1);
			}

			// Slot 69 is clamped to the active bar's range; with an offset of 10 and a width of 5
			// it stays within 10 to 14, so 20 becomes 14.
			if (currentScene == 105 || currentScene == 18) {
				if (menuValues[69] < barOffsets[activeIndex]) {
					menuValues[69] = barOffsets[activeIndex];
				}

				if (menuValues[69] >= barOffsets[activeIndex] + barWidth[activeIndex]) {
					menuValues[69] = barOffsets[activeIndex] + barWidth[activeIndex] - 1;
				}
			}

			if (menuValues[62] == 1) {
				allocPools();
			}

			if (menuValues[63] == 1) {
				for(int i = 0; i < 20; ++i) {
					if (effects2[i] != null) {
						short action = effects2[i].animId;
						// Clearing animId before setAction lets the same action be applied again
						// from a cleared id.
						effects2[i].animId = -1;
						effects2[i].setAction(action);
					}
				}
			}

			campaignStage = menuValues[26];
			if (menuValues[19] == 1) {
				resetGame(true);
				setScene(8, 0);
			}

			if (menuValues[44] == 1) {
				triggerAction(getBlinkOffset());
			}

			// The first request only arms hasPendingLevel, and only a later one triggers the
			// action.
			if (menuValues[27] >= 0) {
				if (hasPendingLevel) {
					triggerAction(menuValues[27]);
				} else {
					hasPendingLevel = true;
				}
			}

			// -2000 means no request, -1999 takes stepIndex, -2001 takes slot 69 and -2002 takes
			// barOffsets[3]; any other negative value falls back to the chosen item's value.
			if (menuValues[3] != -2000) {
				if (menuValues[3] == -1999) {
					chapterEndMark = stepIndex;
				} else {
					chapterEndMark = menuValues[3];
				}

				if (chapterEndMark == -2001) {
					chapterEndMark = menuValues[69];
				}

				if (chapterEndMark == -2002) {
					chapterEndMark = barOffsets[3];
					saveRequested = false;
					if (currentScene == 17) {
						activeIndex = 0;
						campaignStage = 2;
						saveRequested = true;
					}

					canReturn = currentScene == 24;
				}

				if (chapterEndMark < 0) {
					// For example, a choice value of 370 gives 370 - 368 = 2; scene 120 uses the
					// caller's selected item instead of its own.
					chapterEndMark = choiceValues[currentIndex] - 368;
					if (currentScene == 120) {
						int callerIndex = callStack[-2 + (stackDepth - 2) + 1];
						chapterEndMark = choiceValues[callerIndex] - 368;
					}
				}

				if (campaignStage == 1) {
					menuValues[26] = 0;
					campaignStage = 0;
				}

				if (currentScene != 120) {
					setGameState(16);
				}
			}

			if (halted) {
				if (menuValues[72] != -1) {
					flagBytes[menuValues[72]] = (byte)(flagBytes[menuValues[72]] | 3);
				}

				if (menuValues[73] != -1) {
					// Each flag slot has three bytes, one for each activeIndex; slot 2 with
					// activeIndex 1 touches byte 36 + 6 + 1 = 43.
					byteFlags[36 + menuValues[73] * 3 + activeIndex] = (byte)(byteFlags[36 + menuValues[73] * 3 + activeIndex] | 3);
				}
			}

			if (menuValues[5] >= 0) {
				actionType = choiceValues[currentIndex] - 571;
				if (cursorUnit != null) {
					Unit unit = cursorUnit.findNearestAlly();
					if (unit != null) {
						hero.x = unit.x;
						hero.y = unit.y;
						// Positions are in 8.8 fixed point; x = 16384 gives 64 pixels, which is
						// tile column 2 at 32 pixels per column, and rows are 16 pixels high.
						cursorX = (hero.x >> 8) / 32;
						cursorY = (hero.y >> 8) / 16;
					}
				}

				setMode(4);

				if (debugFlag) {
					loadMusic(871);
				}

				bossAlerted = false;
			}

			// The peer is told first, and the 500 ms pause gives the message time to go out before
			// the link is closed.
			if (menuValues[43] == 1) {
				if (engine.isConnected()) {
					engine.sendPair((byte)9, (byte)1);

					try {
						Thread.sleep(500L);
					} catch (Exception ex) {
					}
				}

				engine.disconnect();
				btReady = false;
			}

			// 10390323 is DiscoveryAgent.GIAC
			if (menuValues[22] == 1) {
				// Hosting: the device becomes discoverable and the link's worker thread starts in
				// server mode; any failure goes to handleError(1, true).
				BluetoothLink link = engine;
				try {
					link.stopped = false;
					link.disconnect();
					link.localDevice.setDiscoverable(10390323);
					link.serverMode = true;
					link.worker = new Thread(link);
					link.worker.start();
				} catch (Exception ex) {
					link.handleError(1, true);
				}
			}

			// Searching: the device stops being discoverable, starts an inquiry and waits in
			// awaitInquiry until it ends.
			if (menuValues[23] == 1) {
				BluetoothLink link = engine;
				try {
					link.stopped = false;
					link.disconnect();
					link.searching = true;
					link.searchDone = false;
					link.localDevice.setDiscoverable(0);
					link.localDevice.getDiscoveryAgent().startInquiry(10390323, link);
					link.awaitInquiry();
				} catch (Exception ex) {
					link.handleError(1, true);
				}

				btConnecting = false;
				btPhase = 2;
			}

			if (menuValues[24] > -1) {
				btStep = menuValues[24];
			}

			if (menuValues[44] == 1 && isModeTwo()) {
				if (!btConnected) {
					engine.sendPair((byte)4, (byte)0);
				} else {
					engine.handleError(3, false);
				}
			}

			if (menuValues[48] == 1) {
				if (engine.extendedTimeout) {
					pushScene(51);
				} else {
					engine.sendStatus();
				}
			}

			// Anchors in state 2 move to 3 and those in state 4 move to 5; all other states are
			// left alone.
			if (menuValues[42] == 1) {
				for(int i = 0; i < hudCount; ++i) {
					if (anchorPoints[i][2] == 2) {
						anchorPoints[i][2] = 3;
					} else if (anchorPoints[i][2] == 4) {
						anchorPoints[i][2] = 5;
					}
				}
			}

			lastAction = menuValues[56];

			// A value of 0 or more closes the current scene; a positive value also empties the
			// event queue and sets bossMode first.
			if (menuValues[61] >= 0) {
				if (isModeTwo()) {
					engine.sendPair((byte)4, (byte)0);
				}

				if (menuValues[61] > 0) {
					eventTail = 0;
					eventHead = 0;
					animating = false;
					bossMode = true;
				}

				popScene();
			}
		}
   }
}
