/*
 * Runs a turn-based tactical layer. It selects units of the active team, switches input modes,
 * sometimes retargets a shot toward a flanking angle, and records actions in a 50-slot ring of
 * parallel per-slot arrays. All state is static and shared, so every slot array has to be written,
 * copied and shifted together. The queue helpers all funnel into enqueue; queueAttack first adds
 * facing entries for the sub-units and the parent before the action itself. In networked states
 * enqueue also serializes the action to a BluetoothLink or copies it into the queue* arrays, and
 * shiftQueue removes an entry by moving older entries toward it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

   private static int[][] tileMap;
   private static Screen activeSprite;
   private static BluetoothLink engine;
   static int currentStage;
   private static boolean loaded2;
   private static boolean inBattle;

   static Image spriteSheet;
   private static Graphics screenGraphics;

   public static int heading;
   public static int cameraPixelX;
   private static int clipMaxX;
   private static int mode;
   public static int aimTimer;

   private static int animStep;
   private static int animLimit;

   private static Unit player;
   static int gameState2;

   private static byte[] dataBuf;
   private static short[] cosTable;
   private static short[] cosTable2;
   private static Unit[] units2;
   private static int[] cooldowns;
   static int[][][] mapLayers;
   static int[][] allyTable;
   private static int allyCount;
   public static int cameraY2;

   static int mapWidth2;
   static int[][] cellIndex;
   private static byte[] dirX;
   private static byte[] itemBytes;
   private static int[] currentRoute;
   static int[][] animSequences;
   private static short[] delays;
   private static byte[] activeFrames;

   public static Unit[] units;
   public static int unitCount;
   private static int selectedIndex;

   public static Unit cursorUnit;
   public static Unit target;
   public static int cameraY3;

   /**
    * Per-slot arrays of the action ring, indexed together and wrapped at 50 as in queueAttack and
    * shiftQueue; itemCounts holds the action type, and a zero there marks a slot as free for
    * enqueue's search.
    */
   private static int[] itemCounts;
   private static Unit[] projectiles;
   private static Unit[] effects;
   private static int[] hpValues;
   private static int[] mpValues;
   private static int[] atkValues;
   private static int[] defValues;

   public static int[] goldValues;
   /**
    * eventHead is the next slot enqueue appends to and eventTail is the oldest slot; queueAttack
    * treats head equal to tail as an empty queue.
    */
   private static int eventHead;
   private static int eventTail;
   private static boolean aimed;
   private static int lastIndex;

   public static boolean alarmActive;
   public static boolean attackRequested;
   private static int aimTicks;

   public static int pendingSlot;
   private static boolean musicPlaying;
   static boolean multiplayer2;

   private static Unit hero;
   private static int actionType;
   private static int extraTimer;
   static boolean debugFlag;

   private static int[] savedSelect;
   public static int activeTeam;
   private static boolean autoSave;
   private static int actionPoints;
   private static boolean attackMode;
   public static boolean autoTarget;
   private static Unit activeUnit;
   private static boolean confirmPending;
   private static boolean attackDone;

   private static byte[] dialogBytes;
   private static int currentLevelId;
   static boolean gameRunning;

   /**
    * Second copy of actions, filled only when gameState2 is 1; queueMax tracks the highest slot
    * written and queueTime the currentStage at that moment.
    */
   private static int[] queueTypes;
   private static Unit[] queueUnits;
   private static int[] queueScreenX;
   private static int[] queueScreenY;
   private static int[] queueFlagsEx;
   private static int[] queueParam;
   private static int queueMax;
   public static int[] queueTime;

   private static boolean fastMode;
   static Unit[] allEntities;
   static int enemyCount;
   static Unit[] allObjects;

   /**
    * A unit is selectable only if its kind is 14, it is attack-capable and its stats[3] equals
    * activeTeam; restoreSelection uses this to skip other units.
    */
   private static boolean isSelectable(Unit unit) {
      if (unit.kind != 14) {
         return false;
      }
      return unit.isAttackCapable() && unit.stats[3] == activeTeam;
   }

   /**
    * Scales (xOffset, yOffset) to a length of 18 into animStep and animLimit. The components are
    * shifted right by 8 before squaring, but the numerators are not, so the result keeps 8
    * fractional bits: x = 48<<8, y = 0 gives dist 48 and animStep 18<<8. A zero distance or any
    * throw from approxSqrt returns early and keeps the previous values.
    */
   private static void setOffset(int xOffset, int yOffset) {
      int dist;
      try {
         dist = approxSqrt((xOffset >> 8) * (xOffset >> 8) + (yOffset >> 8) * (yOffset >> 8));
      } catch (Throwable e) {
         return;
      }

      if (dist <= 0) {
         return;
      }

      animStep = xOffset * 18 / dist;
      animLimit = yOffset * 18 / dist;
   }

   /**
    * First pass: each ally entry whose entity is attack-capable and nearer the center than its
    * getArmor value gets order flag 3 cleared, flag 4 added and stats[11] reset. If the center is
    * attack-capable as well, the ally also gets flag 1024, palette 7 and the center's position,
    * and stats[6] becomes -(center stats[3]) - 1, so team 2 is stored as -3.
    */
   private static void disturbNearby(Unit centerUnit, int team) {
      for (int i = 0; i < allyCount; i++) {
         Unit nearbyUnit = allEntities[findUnitByType(allyTable[i][2])];
         if (nearbyUnit.isAttackCapable() && pixelDistance(nearbyUnit.posX, nearbyUnit.posY, centerUnit.posX, centerUnit.posY) < nearbyUnit.getArmor()) {
            nearbyUnit.clearOrderFlag(3);
            nearbyUnit.addOrderFlag(4);

            if (centerUnit.isAttackCapable()) {
               nearbyUnit.addOrderFlag(1024);
               nearbyUnit.palette = 7;
               nearbyUnit.posX = centerUnit.posX;
               nearbyUnit.posY = centerUnit.posY;
               nearbyUnit.localValues[5] = 3 + centerUnit.useItem(i);
               nearbyUnit.stats[6] = -centerUnit.stats[3] - 1;
            }

            nearbyUnit.stats[11] = 0;
         }
      }

      for (int i = 0; i < enemyCount; i++) {
         Unit enemyUnit = allObjects[i];
         // Second pass hits other objects on the tile index equal to team that carry neither flag
         // 4 nor 4096 and are either air units or kind 16 with bit 2 of stats[15] set.
         if (enemyUnit != centerUnit && clampTileIndex(enemyUnit.posX, enemyUnit.posY) == team
                 && !enemyUnit.hasOrderFlag(4) && !enemyUnit.hasOrderFlag(4096)
                 && (enemyUnit.isAirUnit() || enemyUnit.kind == 16 && (enemyUnit.stats[15] & 2) != 0)) {

            if (!centerUnit.isAirUnit()) {
               centerUnit.addOrderFlag(1024);
            }

            enemyUnit.addOrderFlag(1024);
            enemyUnit.clearOrderFlag(3);
            enemyUnit.applyDamage(0, 10000, -1, 2, 0);
         }
      }
   }

   /**
    * selectUnit: Makes the given unit the current selection.
    * Marks the previous and the new selection for refresh.
    */
   private static void selectUnit(Unit unit) {
      // Returning early when the unit is already selected keeps the remaining actionPoints instead
      // of refilling them.
      if (cursorUnit == unit) {
         return;
      }

      if (cursorUnit != null) {
         cursorUnit.needsRefresh = true;
      }

      if (unit != null) {
         unit.needsRefresh = true;
      }

      cursorUnit = unit;
      // Air units get two action points and others one; setMode refuses mode 1 at zero, and with
      // exactly one point left an air unit's heading comes from stats[42].
      actionPoints = unit.isAirUnit() ? 2 : 1;
   }

   /**
    * selectIndex: Selects the unit at the given index and remembers it for the active team.
    */
   private static void selectIndex(int index) {
      selectedIndex = index;
      selectUnit(units[index]);
      activeFrames = cursorUnit.isAirUnit() ? itemBytes : dirX;
      // Storing the index per team lets restoreSelection return to it when this team is active
      // again.
      savedSelect[activeTeam] = selectedIndex;

      if (autoTarget) {
         centerCameraOn(cursorUnit);
      } else {
         attackDone = false;
      }
   }

   /**
    * restoreSelection: Restores the team's saved selection, then selects the next selectable unit after it.
    */
   private static void restoreSelection() {
      // A negative saved index means no selection; the loop then starts at idx 0. Otherwise the
      // scan starts one past the saved unit and wraps by modulo: with saved 3 and unitCount 5 it
      // checks 4, 0, 1, 2 and finally 3 itself. If no unit is selectable, the saved one stays
      // selected.
      if ((selectedIndex = savedSelect[activeTeam]) < 0) {
         selectedIndex = -1;
      } else {
         selectIndex(selectedIndex);
      }

      for (int i = 1; i <= unitCount; i++) {
         int idx = (selectedIndex + i) % unitCount;
         if (isSelectable(units[idx])) {
            selectIndex(idx);
            // In auto-target mode a unit whose stats[4] is 3 becomes activeUnit, auto-targeting
            // and attack mode stop, and a confirmation is left pending.
            if (autoTarget && cursorUnit.stats[4] == 3) {
               activeUnit = cursorUnit;
               autoTarget = false;
               attackMode = false;
               confirmPending = true;
            }
            break;
         }
      }
   }

   /**
    * angleDiff: Calculates the short-path arc distance between two azimuth headings.
    * Returns a delta value between 0 and 180 degrees.
    */
   static int angleDiff(int a, int b) {
      // A negative difference wraps into 0..359 and anything past 180 takes the other way round:
      // a=10, b=350 gives -340, then 20; a=300, b=10 gives 290, then 70.
      int diff;
      if ((diff = a - b) < 0) {
         diff = 360 + diff;
      }
      if (diff > 180) {
         diff = 360 - diff;
      }
      return diff;
   }

   /**
    * stepScale: Advances the step value by 256 and clamps it between 256 and 2560.
    */
   private static int stepScale() {
      // setMode resets clipMaxX to 0, so the first call after a mode change returns 256 and the
      // tenth and later calls return 2560.
      if ((clipMaxX += 256) > 2560) {
         clipMaxX = 2560;
      }
      if (clipMaxX < 256) {
         clipMaxX = 256;
      }
      return clipMaxX;
   }

   /**
    * updateHeading: Takes the heading from the selected unit, or from its first sub-unit in mode 1.
    */
   private static void updateHeading() {
      if (mode == 1 && cursorUnit.stats[31] >= 0) {
         heading = cursorUnit.getSubUnit(0).getFacingAngle();
      } else {
         heading = cursorUnit.getFacingAngle();
      }
      // cameraPixelX keeps the heading with 8 fractional bits.
      cameraPixelX = heading << 8;
   }

   /**
    * setMode: Switches the input mode and resets the state that goes with it.
    */
   static void setMode(int newMode) {
      // Mode 1 is refused with no action points left, while auto-targeting without autoSave, or
      // when the selected unit reports a nearby threat.
      if ((actionPoints <= 0 || (!autoSave && autoTarget)) && newMode == 1) {
         return;
      }
      if (newMode == 1 && cursorUnit.hasNearbyThreat()) {
         return;
      }
      // With debugFlag set, leaving mode 4 or 9 for any other mode reloads music for a positive
      // currentLevelId and sets fastMode, otherwise drops dialogBytes.
      if (debugFlag && (mode == 4 || mode == 9) && newMode != 4 && newMode != 9 && debugFlag) {
         if (currentLevelId > 0) {
            loadMusic(currentLevelId);
            fastMode = true;
         } else {
            dialogBytes = null;
         }
      }

      mode = newMode;
      if (newMode == 1) {
         // Hero flag 0x40000 is cleared in modes 0, 1, 2, 4 and 9 and set in modes 3 and 5; mode 6
         // and other modes leave it as it is.
         hero.flags &= ~0x40000;
         extraTimer = 0;

         if (cursorUnit.isAirUnit() && actionPoints == 1) {
            heading = cursorUnit.stats[42];
            cameraPixelX = heading << 8;
         } else {
            updateHeading();
         }
      } else if (mode == 6) {
         currentRoute = animSequences[actionType];
      } else if (mode == 2 || mode == 0 || mode == 4 || mode == 9) {
         hero.flags &= ~0x40000;
      } else if (mode == 3 || mode == 5) {
         hero.flags |= 0x40000;
      }

      // Resetting the step makes stepScale start again from 256 in the new mode.
      clipMaxX = 0;
   }

   /**
    * aimAt: May pick a flanking target for the given slot and return a reduced value;
    * otherwise returns baseValue unchanged.
    */
   public static int aimAt(Unit unit, int baseValue, int targetX, int targetY, int originX, int originY, int slot) {
      // stats[36] is one of eight directions scaled to degrees, so 3 becomes 135.
      int aimElevation = unit.stats[36] * 360 / 8;
      int targetAzimuth = Unit.getDirectionIndex(originX, originY, targetX, targetY, 360);
      int angleError = angleDiff(aimElevation, targetAzimuth);

      // Folding to 0..90 treats aiming along the line either way alike: an error of 170 becomes
      // 10.
      if (angleError > 90) {
         angleError = 180 - angleError;
      }
      // The flanking retarget is tried only with no alarm active, aimTicks at least 50, an error
      // of 5 to 15 degrees, a randomInt(10, 100) roll of at most 20, and a constructing unit.
      if (!alarmActive && aimTicks >= 50 && angleError >= 5 && angleError <= 15) {
         int aimDerivation = 1;
         if (randomInt(10, 100) <= 20 && unit.isConstructing()) {
            int flankAngle = 0;
            int quadrant = 0;
            // Counts which 90-degree sector the target lies in relative to the aim: an offset of
            // 200 passes the edges 90 and 180, giving sector 3 and a flank of aim - 45.
            if ((quadrant = targetAzimuth - aimElevation) < 0) {
               quadrant += 360;
            }

            int edge = 90;
            while (edge <= 360) {
               if (quadrant > edge) {
                  aimDerivation++;
                  edge += 90;
               } else {
                  break;
               }
            }

            if (aimDerivation == 1) {
               flankAngle = aimElevation - 180 - 45;
            } else if (aimDerivation == 2) {
               flankAngle = aimElevation + 45;
            } else if (aimDerivation == 3) {
               flankAngle = aimElevation - 45;
            } else if (aimDerivation == 4) {
               flankAngle = aimElevation - 180 + 45;
            }

            // Pulls aimTimer into 16..31 with one step each way: 5 becomes 21 and 40 becomes 24.
            if (aimTimer < 16) {
               aimTimer += 16;
            }

            if (aimTimer >= 32) {
               aimTimer -= 16;
            }

            // Normalizes the flank angle, then turns it back by 90 degrees: aim 135 in sector 1
            // gives -90, then 270, then 180.
            if (flankAngle < 0) {
               flankAngle += 360;
            }

            flankAngle -= 90;
            if (flankAngle < 0) {
               flankAngle += 360;
            }

            Unit proximityAlly = unit.findNearestAlly(false, true);
            // The selected unit is moved to the player's position for the target search, with the
            // current target excluded; position and exclusion are restored after the search.
            int srcXBackup = cursorUnit.posX;
            int srcYBackup = cursorUnit.posY;
            int srcHeadingBackup = heading;
            cursorUnit.posX = player.posX;
            cursorUnit.posY = player.posY;
            Unit.excludedUnit = target;

            // An ally within 100 pixels lying more than 90 degrees off the target direction is
            // tried first; it becomes the target only if findTarget, aimed at it, returns that
            // ally.
            if (proximityAlly != null
                    && pixelDistance(unit.posX, unit.posY, proximityAlly.posX, proximityAlly.posY) < 100
                    && angleDiff(Unit.getDirectionIndex(originX, originY, proximityAlly.posX, proximityAlly.posY, 360), targetAzimuth) > 90) {
               heading = angleTo(proximityAlly.posX - originX, proximityAlly.posY - originY) * 360 >> 8;
               cameraPixelX = heading << 8;

               if (cursorUnit.findTarget() == proximityAlly) {
                  target = proximityAlly;
               }
            }

            if (target != proximityAlly) {
               heading = flankAngle;
               target = cursorUnit.findTarget();
               heading = srcHeadingBackup;
               cameraPixelX = srcHeadingBackup << 8;
            }

            Unit.excludedUnit = null;
            cursorUnit.posX = srcXBackup;
            cursorUnit.posY = srcYBackup;
            // With no target, the aim point is 180 along the flank angle from the player, with the
            // y offset halved.
            if (target == null) {
               int dx = 180 * sine(scaleAngle(flankAngle));
               int dy = 180 * cosine(scaleAngle(flankAngle)) / 2;
               target = null;
               hpValues[slot] = player.posX + dx;
               mpValues[slot] = player.posY + dy;
               setOffset(dx, dy);
            } else {
               hpValues[slot] = target.posX;
               mpValues[slot] = target.posY;
               setOffset(target.posX - player.posX, target.posY - player.posY);
            }

            // aimTimer becomes 16 plus the 16-direction index toward the aim point, and
            // alarmActive blocks any further retarget until it is cleared.
            aimTimer = 16 + player.angleToward(hpValues[slot], mpValues[slot], 16);
            aimed = false;
            alarmActive = true;
            // A retargeted shot keeps 80 percent of the value: 50 becomes 40.
            return baseValue * 80 / 100;
         }
      }

      // Without a retarget the slot's goldValues is marked -1000 and aimTimer becomes -1.
      goldValues[slot] = -1000;
      aimTimer = -1;
      return baseValue;
   }

   /**
    * enqueue: Adds an action to the 50-slot queue; in networked play it is also sent or recorded.
    */
   public static void enqueue(int ActionType, Unit parentUnit, int endX, int endY, int actionMode, int itemIndex) {
      // A pendingSlot is used once and then cleared. Otherwise the action is appended at
      // eventHead, unless all networked conditions hold, in which case it takes the first slot
      // whose itemCounts is zero.
      int slot;
      if (pendingSlot >= 0) {
         slot = pendingSlot;
         pendingSlot = -1;
      } else if (!musicPlaying && !multiplayer2 || !hasPendingState() || gameState2 != 1 || !gameRunning) {
         slot = eventHead++;
      } else {
         for (slot = 0; itemCounts[slot] != 0; slot++) {
         }
      }

      // eventHead always ends up past the slot that was used, wrapping at 50, even when the slot
      // came from pendingSlot or the free-slot search.
      if (eventHead <= slot) {
         eventHead = slot + 1;
      }
      if (eventHead >= 50) {
         eventHead = 0;
      }

      if (!musicPlaying && !multiplayer2) {
         actionMode |= 8;
      }

      if (!musicPlaying && !multiplayer2 && hasPendingState() && (gameState2 != 1 || gameState2 == 1 && !gameRunning)) {
         actionMode |= 2;
         int pParam = itemIndex;
         int pFlags = actionMode;
         int pY = endY;
         int pX = endX;
         Unit pUnit = parentUnit;
         int pType = ActionType;
         int pSlot = slot;
         // Packet layout: opcode 7, slot, stage, type, unit typeId (-2 without a unit), x, y,
         // flags, param, target typeId (-2 without a target), and the hero position as shorts.
         // Units of typeId 3000 are not sent, and any failure goes to handleError(1, true).
         if (gameState2 == 2 && !checkDifficulty()) {
            short unitTypeId = -2;
            if (pUnit != null) {
               unitTypeId = pUnit.typeId;
            }

            short targetTypeId = -2;
            if (target != null) {
               targetTypeId = target.typeId;
            }

            if (unitTypeId != 3000) {
               BluetoothLink link = engine;
               int cSlot = pSlot;
               int cTypeByte = pType;
               short cTargetTypeId = targetTypeId;
               int cParam = pParam;
               short cType = unitTypeId;
               int cFlags = pFlags;
               int cY = pY;
               int cX = pX;

               try {
                  ByteArrayOutputStream stream = new ByteArrayOutputStream(link.receiveBuffer.length);
                  DataOutputStream out;
                  (out = new DataOutputStream(stream)).writeByte(7);
                  out.writeByte(cSlot);
                  out.writeInt(currentStage);
                  out.writeByte(cTypeByte);
                  out.writeShort(cType);
                  out.writeInt(cX);
                  out.writeInt(cY);
                  out.writeByte(cFlags);
                  out.writeShort(cParam);
                  out.writeShort(cTargetTypeId);
                  out.writeShort(hero.posX);
                  out.writeShort(hero.posY);
                  link.queueBytes(stream.toByteArray());
               } catch (Exception ex) {
                  link.handleError(1, true);
               }
            }
         }

         int qParam = itemIndex;
         int qFlags = actionMode;
         int qY = endY;
         int qX = endX;
         Unit qUnit = parentUnit;
         int qType = ActionType;
         int qSlot = slot;
         if (gameState2 == 1) {
            if (qSlot > queueMax) {
               queueMax = qSlot;
            }

            queueTypes[qSlot] = qType;
            queueUnits[qSlot] = qUnit;
            queueScreenX[qSlot] = qX;
            queueScreenY[qSlot] = qY;
            queueFlagsEx[qSlot] = qFlags;
            queueParam[qSlot] = qParam;
            queueTime[qSlot] = currentStage;
         }
      }

      // Writing the slot last keeps every parallel array consistent, with atkValues and effects
      // cleared for the new entry.
      itemCounts[slot] = ActionType;
      projectiles[slot] = parentUnit;
      hpValues[slot] = endX;
      mpValues[slot] = endY;
      defValues[slot] = actionMode;
      atkValues[slot] = 0;
      goldValues[slot] = itemIndex;
      effects[slot] = null;
   }

   private static void queueSimple(int targetX, Unit ownerUnit, int targetY, int opcode) {
      enqueue(6, ownerUnit, targetY, 0, 0, 0);
   }

   private static void queueWithFlags(int ActionType, Unit parentUnit, int endX, int endY, int actionMode) {
      enqueue(ActionType, null, endX, endY, actionMode, 0);
   }

   public static void queueCommand(int ActionType, Unit parentUnit, int endX, int endY, int actionMode, int itemIndex) {
      // Turns tile coordinates into the fixed-point center of the tile and always enqueues type 3:
      // x = 2 gives (512 + 128) << 5 = 20480, and y = 2 gives 640 << 4 = 10240.
      enqueue(3, parentUnit, (endX << 8) + 128 << 5, (endY << 8) + 128 << 4, actionMode, itemIndex);
   }

   public static void queueAttack(int ActionType, Unit parentUnit, int endX, int endY, int actionMode, int itemIndex) {
      int teamFlag = autoTarget ? 0 : 2;
      int sx;
      int sy;
      // When the queue is not empty and no attack was requested, the move starts at the endpoint
      // of the previous entry, with slot 0 wrapping back to 49, so chained orders continue from
      // where the last one ends.
      if (eventHead != eventTail && !attackRequested) {
         int prev;
         if ((prev = eventHead - 1) < 0) {
            prev = 49;
         }

         sx = hpValues[prev];
         sy = mpValues[prev];
      } else {
         sx = parentUnit.posX;
         sy = parentUnit.posY;
      }

      attackRequested = false;
      // dirA uses the unit's own direction count from stats[37] and dirB uses 16 directions.
      int dirA = Unit.getDirectionIndex(sx, sy, endX, endY, parentUnit.stats[37]);
      int dirB = Unit.getDirectionIndex(sx, sy, endX, endY, 16);
      if (ActionType == 4) {
         actionMode = 4;
      }

      // Order of entries: sub-units 0 and 1 face with dirB and flags 1 | teamFlag, then the parent
      // faces with dirA unless the type is 4, and the action itself comes last.
      for (int k = 0; k <= 2; k++) {
         Unit sub = k == 2 ? parentUnit : parentUnit.getSubUnit(k);
         if (sub != null) {
            if (k == 2) {
               if (ActionType != 4) {
                  enqueue(1, parentUnit, dirA, 0, actionMode, parentUnit.stats[10]);
               }
            } else {
               enqueue(1, sub, dirB, 0, actionMode | teamFlag | 1, parentUnit.stats[11]);
            }
         }
      }

      if (ActionType == 3 || ActionType == 2) {
         actionMode |= 1;
      }

      enqueue(ActionType, parentUnit, endX, endY, actionMode, itemIndex);
   }

   private static void queueMove(int type, Unit unit, int x, int y, int flags, int param) {
      // Queues a type-2 move to the fixed-point center of a tile, with flags 0.
      queueAttack(2, unit, (x << 8) + 128 << 5, (y << 8) + 128 << 4, 0, param);
   }

   /**
    * shiftQueue: Removes the entry at index from the 50-slot ring queue by shifting the older entries up.
    */
   private static void shiftQueue(int index) {
      // Walks back from index to eventTail and copies each older entry one step forward, so the
      // removed entry is overwritten and the tail slot is freed. With tail 48 and index 1, it
      // copies 0 to 1, 49 to 0 and 48 to 49, then stops.
      int k = index;
      if (index != eventTail) {
         do {
            if (--k < 0) {
               k = 49;
            }

            itemCounts[index] = itemCounts[k];
            projectiles[index] = projectiles[k];
            effects[index] = effects[k];
            hpValues[index] = hpValues[k];
            mpValues[index] = mpValues[k];
            defValues[index] = defValues[k];
            atkValues[index] = atkValues[k];
            goldValues[index] = goldValues[k];
            index = k;
         } while (k != eventTail);
      }

      // lastIndex records the vacated slot, which is the old tail, before the tail moves on and
      // wraps at 50.
      lastIndex = index;
      if (++eventTail >= 50) {
         eventTail = 0;
      }
   }
}
