/*
 * Holds nearly all game state in static fields that the methods share, on a canvas that also runs
 * as a thread. loadAssets chooses sprite slots, builds a 288×320 offscreen image and fills sprites
 * from two resource packs. resetGame drops per-match arrays and entities before the next match.
 * loadObject and decodeArray turn little-endian byte streams into nested int or short arrays,
 * moving the shared cursor readPos. endTurn writes end-of-match results into menuValues and the
 * persistent byteFlags store, and runs only once until refreshed is cleared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas
  implements Runnable {
  private static int[][] tileMap;
  static Screen[] sprites;
  private static Screen activeSprite;
  private static BluetoothLink engine;
  private static Image backBuffer;
  private static boolean soundOn;
  static Image spriteSheet;
  static Graphics graphics;
  private static Graphics screenGraphics;
  private static int animFrame;
  private static int mode;
  private static Unit player;
  private static Unit[] actors;
  static int gameState2;
  private static long elapsedMs;
  private static int focusIndex;
  static int difficulty2;
  private static int[] colorTable2;
  private static int[] colorTableAlt;
  private static Unit[] units2;
  private static Unit[] bullets;
  private static int[] cooldowns;
  static int[][] blockedTiles2;
  static int[][][] mapLayers;
  public static int cameraX2;
  public static int cameraY;
  private static int scoreTotal;
  public static int score;
  private static boolean keyHeld;
  static boolean hudVisible;
  static boolean loaded;
  static boolean redrawNeeded;
  private static boolean hasPendingAttack;
  private static boolean extraFlag;
  static int columnCount;
  static int cursorRow;
  private static int comboCount;
  private static int rewardTotal;
  private static int flashTicks;
  static int[][] cellCounts;
  static int[][] cellIndex;
  static int[][][] frameData;
  static int[][] animSequences;
  public static Unit[] units;
  public static int unitCount;
  public static Unit cursorUnit;
  public static Unit[] buildings;
  private static int[] itemCounts;
  private static Unit[] projectiles;
  private static Unit[] effects;
  private static int[] hpValues;
  private static int[] mpValues;
  private static int[] atkValues;
  private static int[] defValues;
  public static int[] goldValues;
  private static boolean aimed;
  private static boolean autoMove;
  public static Unit heroUnit;
  private static Unit pendingUnit;
  private static Unit leftCursor;
  private static Unit attackUnit;
  private static boolean musicPlaying;
  private static boolean animating;
  private static boolean canSave;
  private static int campaignStage;
  private static boolean[] unitMoved;
  private static boolean[] unitAttacked;
  private static int[] barWidth;
  private static int[] barOffsets;
  private static int stepIndex;
  static int activeIndex;
  private static int lastTurn;
  private static int exitCode;
  private static Unit hero;
  private static Unit blankEntity;
  static boolean debugFlag;
  public static int[] buttonIcons;
  public static int[] costs;
  private static int[] savedSelect;
  private static int[] animTargets;
  private static int[] animCurrents;
  private static int[] animSpeeds;
  private static int[] chargeLevels;
  public static int[] difficultyTable;
  public static int activeTeam;
  private static long bonusMs;
  private static int[] playCounts;
  private static int[] bestScores;
  private static int pendingCount2;
  private static int[] enemyCounts;
  private static Unit buttonA;
  private static Unit buttonB;
  static byte[] tileFlags;
  private static String[] labels;
  /**
   * Shared read cursor for decodeArray. loadObject sets it to 0, and every element or header read
   * moves it forward by four bytes.
   */
  private static int readPos;
  private static byte[] dialogBytes;
  /**
   * Slots 128–143 mark which sprites in the same slots are kept. Zero means the sprite is dropped
   * by clearUnusedSprites.
   */
  private static int[] commandCodes;
  private static boolean hasSaveGame;
  /**
   * Set by endTurn as it starts. While it is true, further endTurn calls return at once.
   */
  static boolean busy;
  private static int lastIndex;
  /**
   * Set as endTurn's last step. It blocks any repeat of endTurn until other code clears it.
   */
  private static boolean refreshed;
  static boolean btConnected;
  private static int[] hpCaps;
  private static Unit[] queueUnits;
  private static int[] queueScreenX;
  private static int[] queueScreenY;
  private static int[] queueFlagsEx;
  private static int[] queueParam;
  /**
   * Starts at -1, one below the first index of the 50-entry queue arrays.
   */
  private static int queueMax;
  private static short[] packedCode;
  private static int[] codeTable;
  private static int[] menuValues;
  private static long[] achievementTimes;
  private static Graphics backBuffer2;
  private static Image backdropImage;
  static Unit[] cellEntries;
  private static Unit[] bullets2;
  private static Unit[] objects;
  static Unit[] allEntities;
  private static Unit[] extraEntities;
  /**
   * Persistent byte store. endTurn keeps 16-bit record times at 199 + 2·stepIndex and 32-bit
   * scores at 247 + 4·stepIndex. Per-team counters sit at 9..35 + activeIndex.
   */
  static byte[] byteFlags;
  static int gameState;

  /**
   * Drops every sprite in slots 128–143 whose commandCodes entry is zero. It then asks for a
   * garbage collection, so the memory can be reclaimed before new images are loaded.
   */
  private static void clearUnusedSprites() {
    for (int i = 128; i < 144; i++)
      if (commandCodes[i] == 0) GameEngine.sprites[i] = null;
    System.gc();
  }

  private static void loadAssets()
  {
    // Clears all sixteen flags, then sets chosen slots. Slots 135, 137, 139 and 142 are never set
    // here, so their sprites are always released below.
    for (int i = 0; i < 16; i++) GameEngine.commandCodes[(128 + i)] = 0; GameEngine.commandCodes[128] = 268435455;
    GameEngine.commandCodes[129] = 268435455; GameEngine.commandCodes[130] = 268435455;
    GameEngine.commandCodes[131] = 268435455; GameEngine.commandCodes[132] = 268435455;
    GameEngine.commandCodes[133] = 268435455;
    // The second argument to setTileFlag is 1 unless gameState is 1, when the next line overrides
    // it with 0.
    GameEngine.commandCodes[143] = 268435455; setTileFlag(142, 1);
    if (GameEngine.gameState == 1) setTileFlag(142, 0);
    GameEngine.commandCodes[141] = 268435455;
    GameEngine.commandCodes[134] = 268435455;
    GameEngine.commandCodes[136] = 268435455; GameEngine.commandCodes[138] = 268435455; GameEngine.commandCodes[140] = 268435455;

    // Must run after the flags are set, because it reads commandCodes to decide what to free.
    clearUnusedSprites();
    // The image and its Graphics are created only on the first call and reused later. A creation
    // failure is recorded under the tag "bb" and loading continues.
    if (GameEngine.spriteSheet == null)
      try { GameEngine.spriteSheet = Image.createImage(288, 320);
        GameEngine.graphics = GameEngine.spriteSheet.getGraphics(); }
      catch (Exception ex) { recordException(ex, "bb"); }

    // Limits drawing to the left 240 columns of the 288-wide image.
    GameEngine.graphics.setClip(0, 0, 240, 320);
    // The back-buffer fields alias the same Graphics and Image, so drawing through either one
    // changes the same pixels.
    GameEngine.backBuffer2 = GameEngine.graphics;
    GameEngine.backdropImage = GameEngine.spriteSheet;
    loadLevel("/5");
    // Each kept slot is passed to ensureSprite with its zero-based offset. For example, slot 141
    // gets offset 13.
    for (int i = 0; i < 16; i++)
      if (GameEngine.commandCodes[(128 + i)] != 0) ensureSprite(128 + i, i);

    releaseResources();
    loadLevel("/4");
    // Each sprite slot is loaded from the readBytes entry eleven below it, e.g. slot 93 from 82
    // and slot 29 from 18.
    GameEngine.sprites[93] = new Screen(); GameEngine.sprites[93].load(readBytes(82), 0);
    GameEngine.sprites[29] = new Screen(); GameEngine.sprites[29].load(readBytes(18), 0);
    GameEngine.sprites[114] = new Screen(); GameEngine.sprites[114].load(readBytes(103), 0);
    GameEngine.sprites[116] = new Screen(); GameEngine.sprites[116].load(readBytes(105), 0);
    GameEngine.sprites[47] = new Screen(); GameEngine.sprites[47].load(readBytes(36), 0);
    GameEngine.sprites[91] = new Screen(); GameEngine.sprites[91].load(readBytes(80), 0);
    GameEngine.sprites[105] = new Screen(); GameEngine.sprites[105].load(readBytes(94), 0);
    GameEngine.sprites[113] = new Screen(); GameEngine.sprites[113].load(readBytes(102), 0);
    releaseResources();
  }

  /**
   * Nulls the per-match tables. Any later use must reallocate them first.
   */
  private static void clearArrays()
  {
    GameEngine.units = null;
    GameEngine.buildings = null;
    GameEngine.cursorUnit = null;
    itemCounts = null;
    GameEngine.projectiles = null;
    GameEngine.effects = null;
    hpValues = null;
    mpValues = null;
    atkValues = null;
    defValues = null;
    GameEngine.goldValues = null;
    GameEngine.buttonIcons = null;
    GameEngine.costs = null;
    savedSelect = null;
    animTargets = null;
    animCurrents = null;
    animSpeeds = null;
    chargeLevels = null;
    enemyCounts = null;
    GameEngine.bullets = null;
    GameEngine.cooldowns = null;
  }

  /**
   * Resets match state. hero.clearArrays() runs on the previous hero before it is replaced, so
   * hero must already be non-null when this is called.
   */
  private static void resetGame() {
    GameEngine.buttonA = null;

    GameEngine.buttonB = null;

    Unit.deathQueue = null;
    // Fresh containers replace the old ones instead of being cleared, except cellEntries, whose
    // slots are nulled in place.
    GameEngine.objects = new Unit[250];

    if (GameEngine.cellEntries != null) {
      for (int i = 0; i < GameEngine.cellEntries.length; i++) {
        GameEngine.cellEntries[i] = null;
      }
    }
    Unit.collected = new Unit[30];
    GameEngine.bullets2 = new Unit[40];
    GameEngine.actors = null;
    GameEngine.player = null;
    GameEngine.heroUnit = null;
    // The chained assignment makes Unit.viewOrigin and blankEntity the same new object.
    Unit.viewOrigin = GameEngine.blankEntity = new Unit();
    GameEngine.hero.clearArrays();
    // Unit.lastSelected and hero likewise share one newly built Unit.
    Unit.lastSelected = GameEngine.hero = new Unit(1, new int[] { 0 }, 52, 0, 0, -1);
    GameEngine.extraEntities = null;
    GameEngine.pendingUnit = null;
    GameEngine.leftCursor = null;
    GameEngine.attackUnit = null;
    GameEngine.dialogBytes = null;
    GameEngine.frameData = null;
    GameEngine.blockedTiles2 = null;
    GameEngine.cellCounts = null;
    GameEngine.cellIndex = null;
    GameEngine.mapLayers = null;
    GameEngine.animSequences = null;

    clearCaches();
    clearArrays();
    clearUnits();
    GameEngine.packedCode = null;
    GameEngine.codeTable = null;
    // The backBuffer image is released only when soundOn is set.
    if (GameEngine.soundOn) GameEngine.backBuffer = null;
  }

  /**
   * Resets readPos so decoding starts at the first byte of the entry. mode is used as the nesting
   * depth, and elements are always decoded as ints.
   */
  private static Object loadObject(int index, int mode) {
    byte[] data = readBytes(index);
    readPos = 0;
    return decodeArray(data, mode, false);
  }

  /**
   * Recursive decoder. Bytes 03 00 10 00 give header 0x00100003, count 3 with bit 20 set, so at
   * depth 2 this yields int[3][] whose rows are decoded in turn. Bytes 03 00 00 00 give a flat
   * array of three values and consume twelve more bytes.
   */
  private static Object decodeArray(byte[] data, int depth, boolean shortElems)
  {
    int count;
    // The four header bytes are little-endian: the first byte is the lowest.
    int header = (data[(GameEngine.readPos++)] & 0xFF) + ((data[(GameEngine.readPos++)] & 0xFF) << 8) + ((data[(GameEngine.readPos++)] & 0xFF) << 16) + ((data[(GameEngine.readPos++)] & 0xFF) << 24);

    // bit 20 of the header marks an array of nested arrays
    if (header != (count = header & ~0x100000) && depth > 1) {
      // Typed as Object[] so that short[][], int[][] and their three-level forms all fit.
      Object[] arr;


      if (shortElems) {
        if (depth == 2)
          arr = new short[count][];
        else arr = new short[count][][];
      } else if (depth == 2) {
        arr = new int[count][];
      }
      else
      {
        arr = new int[count][][];
      }

      // Children are decoded in order, each reading its own header. readPos therefore ends just
      // past the whole nested block.
      for (int idx = 0; idx < count; idx++)
        if (shortElems) {
          if (depth == 2)
            ((short[][])(short[][])arr)[idx] = ((short[])(short[])decodeArray(data, depth - 1, shortElems));
          else
            ((short[][][])(short[][][])arr)[idx] = ((short[][])(short[][])decodeArray(data, depth - 1, shortElems));
        } else if (depth == 2)
          ((int[][])(int[][])arr)[idx] = ((int[])(int[])decodeArray(data, depth - 1, shortElems));
        else {
          ((int[][][])(int[][][])arr)[idx] = ((int[][])(int[][])decodeArray(data, depth - 1, shortElems));
        }

      return arr;
    }

    if (shortElems) {
      short[] shorts = new short[count];
      // Short elements still use four bytes each. The cast keeps only the low 16 bits, so FF FF 00
      // 00 becomes -1.
      for (int idx = 0; idx < count; idx++)
        shorts[idx] = ((short)((data[(GameEngine.readPos++)] & 0xFF) + ((data[(GameEngine.readPos++)] & 0xFF) << 8) + ((data[(GameEngine.readPos++)] & 0xFF) << 16) + ((data[(GameEngine.readPos++)] & 0xFF) << 24)));
      return shorts;
    }

    int[] ints = new int[count];
    for (int idx = 0; idx < count; idx++)
      ints[idx] = ((data[(GameEngine.readPos++)] & 0xFF) + ((data[(GameEngine.readPos++)] & 0xFF) << 8) + ((data[(GameEngine.readPos++)] & 0xFF) << 16) + ((data[(GameEngine.readPos++)] & 0xFF) << 24));
    return ints;
  }

  /**
   * Guarded by refreshed and busy, so results are computed once per end of match.
   */
  private static void endTurn(boolean hasSave, int index)
  {
    if ((GameEngine.refreshed) || (GameEngine.busy))
      return;
    // Captured before any update so the crossings of pendingCount2 thresholds can be detected at
    // the end.
    int prevPending = GameEngine.pendingCount2;
    GameEngine.hasSaveGame = hasSave;
    GameEngine.busy = true;
    GameEngine.dialogBytes = null;
    GameEngine.lastIndex = index;

    resetTurnState();
    // Percentage of cameraY over cameraX2, or 0 when cameraX2 is not positive. For example, 30 and
    // 120 give 25.
    int progress = GameEngine.cameraX2 > 0 ? 100 * GameEngine.cameraY / GameEngine.cameraX2 : 0;


    if ((hasPendingState()) && (index >= 0)) {
      // Counted only in pending state and only for a non-negative index.
      ++GameEngine.playCounts[index];
    }
    if (GameEngine.gameState2 == 0)
    {
      int menuIndex = getMenuIndex();
      if (GameEngine.hasSaveGame) {
        if (!GameEngine.debugFlag) {
          // Elapsed bonus time in whole seconds, truncated to 16 bits.
          short seconds = (short)(int)(GameEngine.bonusMs / 1000L);
          short saved = readShortAt(byteFlags, 199 + (stepIndex << 1));
          // A stored time of zero means no record. A stored time that the new one does not beat
          // sets menuValues[98] to 0. Otherwise the new time is written and flag 98 is set to 1.
          if ((saved != 0) && (seconds >= readShortAt(byteFlags, 199 + (stepIndex << 1))))
          {
            menuValues[98] = 0;
          }
          else {
            int offset = 199 + (stepIndex << 1);
            // Written low byte first. For stepIndex 3 the bytes go to offsets 205 and 206.
            GameEngine.byteFlags[offset++] = (byte) seconds;
            GameEngine.byteFlags[offset] = (byte) (seconds >>> 8);
            menuValues[98] = 1;
          }
          // Counts a finish when the unit has not moved and stepIndex is at or past the bar's last
          // step, barOffsets + barWidth − 1. With offset 4 and width 6, that means steps 9 and up.
          if ((!GameEngine.unitMoved[activeIndex]) && (stepIndex >= GameEngine.barOffsets[activeIndex] + GameEngine.barWidth[activeIndex] - 1))
          {
            GameEngine.byteFlags[(18 + activeIndex)] = ((byte)(GameEngine.byteFlags[(18 + activeIndex)] + 1));
          }
        }
      }
      else {
        // Without a save, the counter for the active index is reset to zero.
        GameEngine.byteFlags[(18 + activeIndex)] = 0;
      }

      // Position of the step inside the active bar. More ids are marked as it grows; for
      // activeIndex 1 and relIndex 3, ids 0, 7 and 2 are marked.
      int relIndex = stepIndex - GameEngine.barOffsets[activeIndex];
      if (GameEngine.debugFlag) {
        markBoth(9);
      } else if (activeIndex == 0) {
        if (relIndex >= 0) markBoth(6);
        if (relIndex >= 2) markBoth(5);
        if (relIndex >= 5) { markBoth(1); markBoth(2); }
      } else if (activeIndex == 1) {
        if (relIndex >= 0) markBoth(0);
        if (relIndex >= 2) markBoth(7);
        if (relIndex >= 3) markBoth(2);
        if (relIndex >= 5) { markBoth(4); markBoth(8); }
      } else if (activeIndex == 2) {
        if (relIndex >= 0) markBoth(10);
        if (relIndex >= 2) markBoth(12);
        if (relIndex >= 5) markBoth(11);
      }
      if (!GameEngine.debugFlag) {
        markVisited(15, GameEngine.keyHeld);

        markVisited(16, GameEngine.hudVisible);

        markVisited(10, countUnitsOfTeam(menuIndex, false) == 0);
        markVisited(12, (GameEngine.comboCount != 0) && (GameEngine.cursorRow == 0));
        markVisited(13, (GameEngine.comboCount != 0) && (GameEngine.cursorRow == GameEngine.comboCount));
        markVisited(14, GameEngine.loaded);
        // Integer threshold of 10% of animSpeeds[menuIndex]. A speed of 250 gives 25.
        markVisited(17, stepAnimation(menuIndex) < 10 * GameEngine.animSpeeds[menuIndex] / 100);
        markVisited(11, GameEngine.redrawNeeded);
        // Slot 0 takes progress. Slots 1–9 take counters at byteFlags 9, 12, …, 33 plus
        // activeIndex, which gives three teams' values spaced three apart.
        updateThreshold(0, progress);
        updateThreshold(1, GameEngine.byteFlags[(9 + activeIndex)]);
        updateThreshold(2, GameEngine.byteFlags[(12 + activeIndex)]);
        updateThreshold(3, GameEngine.byteFlags[(15 + activeIndex)]);
        updateThreshold(4, GameEngine.byteFlags[(18 + activeIndex)]);
        updateThreshold(5, GameEngine.byteFlags[(21 + activeIndex)]);
        updateThreshold(6, GameEngine.byteFlags[(24 + activeIndex)]);
        updateThreshold(7, GameEngine.byteFlags[(27 + activeIndex)]);
        updateThreshold(8, GameEngine.byteFlags[(30 + activeIndex)]);
        updateThreshold(9, GameEngine.byteFlags[(33 + activeIndex)]);
      }
    }if ((GameEngine.hasSaveGame) || (hasPendingState())) {
      int menuIndex = getMenuIndex();
      int other;
      // other is always the opposite index, 0 or 1.
      if (menuIndex == 0)
        other = 1;
      else other = 0;

      // Percentage of score over scoreTotal, or 0 when the total is not positive.
      int ratio = GameEngine.scoreTotal > 0 ? GameEngine.score * 100 / GameEngine.scoreTotal : 0;
      if (hasPendingState()) {
        // In pending state both indices come from difficultyTable[0]. progress and ratio are
        // swapped for index 1 so each value stays with its side.
        menuIndex = GameEngine.difficultyTable[0] == 0 ? 0 : 1;
        other = GameEngine.difficultyTable[0] == 1 ? 0 : 1;
        if (menuIndex == 1) {
          int tmp = progress;
          progress = ratio;
          ratio = tmp;
        }
        GameEngine.menuValues[38] = countUnitsOfTeam(menuIndex, false);
        GameEngine.menuValues[40] = 100 * (GameEngine.animSpeeds[menuIndex] - GameEngine.animTargets[menuIndex]);
        GameEngine.menuValues[39] = 50 * ratio;
        GameEngine.menuValues[41] = GameEngine.enemyCounts[other];
      }
      GameEngine.menuValues[28] = 100 * (GameEngine.animSpeeds[other] - GameEngine.animTargets[other]);
      GameEngine.menuValues[30] = 50 * progress;
      // Absolute value of −50 × (speed − target). Speed 80 with target 60 gives 1000.
      GameEngine.menuValues[32] = (-50 * (GameEngine.animSpeeds[menuIndex] - GameEngine.animTargets[menuIndex]) >= 0 ? -50 * (GameEngine.animSpeeds[menuIndex] - GameEngine.animTargets[menuIndex]) : -(-50 * (GameEngine.animSpeeds[menuIndex] - GameEngine.animTargets[menuIndex])));
      GameEngine.menuValues[35] = (500 * GameEngine.rewardTotal);
      // Total = 28 + 30 − 32 + 35 + 94 + 95. For example, 2000 + 1250 − 1000 + 500 + 0 + 0 = 2750.
      GameEngine.menuValues[34] = (GameEngine.menuValues[28] + GameEngine.menuValues[30] - GameEngine.menuValues[32] + GameEngine.menuValues[35] + GameEngine.menuValues[94] + GameEngine.menuValues[95]);
      GameEngine.menuValues[36] = countUnitsOfTeam(other, false);
      GameEngine.menuValues[37] = GameEngine.enemyCounts[menuIndex];
      // The stored score is only ever raised. pendingCount2 changes by exactly the increase; for
      // instance, stored 1000 and new 1500 add 500.
      int readValue = readIntAt(GameEngine.byteFlags, 247 + (stepIndex << 2));

      if ((GameEngine.gameState2 == 0) && (!GameEngine.debugFlag) && (GameEngine.campaignStage == 0) && (readValue < GameEngine.menuValues[34]))
      {
        writeInt(GameEngine.byteFlags, 247 + (stepIndex << 2), GameEngine.menuValues[34]);
        GameEngine.pendingCount2 = (GameEngine.pendingCount2 - readValue + GameEngine.menuValues[34]);
      }
      // A positive total that beats the in-memory best replaces it and sets menuValues[96] to 1.
      if ((GameEngine.gameState2 == 0) && (!GameEngine.debugFlag) && (GameEngine.menuValues[34] > GameEngine.bestScores[stepIndex]) && (GameEngine.menuValues[34] > 0)) {
        GameEngine.bestScores[stepIndex] = GameEngine.menuValues[34];
        GameEngine.menuValues[96] = 1;
      } else {
        GameEngine.menuValues[96] = 0;
      }
      GameEngine.menuValues[29] = getPopulationTier();
      if (!hasPendingState()) { GameEngine.lastTurn = -1; GameEngine.exitCode = 0; }

    }
    else if (!hasPendingState())
    {
      // Counts consecutive no-save ends on the same stepIndex. After a reset the first end gives
      // 1, a repeat gives 2, and a different step restarts the count at 1.
      if ((GameEngine.lastTurn != stepIndex) && (GameEngine.lastTurn != -1))
        GameEngine.exitCode = 1; else
        ++GameEngine.exitCode;
      GameEngine.lastTurn = stepIndex;
    }

    // Counts the thresholds 0, 300000, 430000, 580000 and 750000 that this call crossed upward.
    // Going from 290000 to 440000 gives 2.
    GameEngine.menuValues[75] = 0;

    if ((GameEngine.pendingCount2 >= 0) && (prevPending < 0))
      ++GameEngine.menuValues[75];
    if ((GameEngine.pendingCount2 >= 300000) && (prevPending < 300000))
      ++GameEngine.menuValues[75];
    if ((GameEngine.pendingCount2 >= 430000) && (prevPending < 430000))
      ++GameEngine.menuValues[75];
    if ((GameEngine.pendingCount2 >= 580000) && (prevPending < 580000))
      ++GameEngine.menuValues[75];
    if ((GameEngine.pendingCount2 >= 750000) && (prevPending < 750000))
      ++GameEngine.menuValues[75];
    GameEngine.menuValues[74] = GameEngine.flashTicks;
    GameEngine.menuValues[76] = GameEngine.rewardTotal;

    GameEngine.refreshed = true;
  }

  /**
   * Averages each channel and takes their grey mean as mix, then pushes the result toward blue
   * when flag is true and toward red otherwise. For 0xFF0000 and 0x0000FF with flag false, the
   * averages are 127, 0 and 127 and mix is 84, giving 0xD30034. With flag true the result is
   * 0x3400D3. Alpha bits are dropped.
   */
  private static int blendColor(int color1, int color2, boolean flag)
  {
    int r1 = (color1 & 0xFF0000) >> 16;
    int g1 = (color1 & 0xFF00) >> 8;
    int b1 = color1 & 0xFF;
    int r2 = (color2 & 0xFF0000) >> 16;
    int g2 = (color2 & 0xFF00) >> 8;
    int b2 = color2 & 0xFF;
    int rAvg = (r1 + r2) / 2;

    int gAvg = (g1 + g2) / 2;
    int bAvg = (b1 + b2) / 2;

    int mix = (rAvg + gAvg + bAvg) / 3 & 0xFF;
    if (flag) {
      int first;
      if ((first = mix - (255 - bAvg) / 4) < 0)
        first = 0;
      int second;
      if ((second = bAvg + mix) > 255)
        second = 255;
      return first << 16 | gAvg << 8 | second;
    }
    int second;
    if ((second = mix - (255 - rAvg) / 4) < 0)
      second = 0;
    int first;
    if ((first = rAvg + mix) > 255)
      first = 255;
    return first << 16 | gAvg << 8 | second;
  }

  private static boolean isModeTwo() {
    if (GameEngine.gameState2 == 2)
      return true;
    return false;
  }

  /**
   * Returns false for team 1 when serverMode is off and for team 0 when it is on. engine must be
   * non-null.
   */
  private static boolean checkDifficulty() {
    if (((!GameEngine.engine.serverMode) && (GameEngine.activeTeam == 1)) || ((GameEngine.engine.serverMode) && (GameEngine.activeTeam == 0)))
    {
      return false;
    }
    return true;
  }

  /**
   * Searches units[0..unitCount) first, checking each unit before its two sub-units. It then scans
   * the first 180 slots of allEntities, skipping nulls. The first match wins, and null means not
   * found.
   */
  static final Unit findEntryById(int id)
  {
    for (int i = 0; i < GameEngine.unitCount; i++) {
      if (GameEngine.units[i].typeId == id)
        return GameEngine.units[i];
      for (int j = 0; j < 2; j++) {
        Unit unit;
        if (((unit = GameEngine.units[i].getSubUnit(j)) != null) && (unit.typeId == id)) {
          return unit;
        }
      }
    }

    for (int i = 0; i < 180; i++) {
      if ((GameEngine.allEntities[i] != null) && (GameEngine.allEntities[i].typeId == id)) {
        return GameEngine.allEntities[i];
      }
    }
    return null;
  }

  /**
   * Any connection is closed before the error check. The error flag is cleared before
   * pushScene(123), so one error pushes the scene only once.
   */
  private static void processPending() {
    if (GameEngine.btConnected) {
      GameEngine.engine.disconnect();
      GameEngine.btConnected = false;
    }

    if ((GameEngine.engine != null) && (GameEngine.engine.errorPending)) {
      GameEngine.engine.errorPending = false;
      pushScene(123);
    }
  }

  /**
   * Finds the first ':' at or after index 10 and reads the next four characters as hex. It adds
   * delta and rebuilds the text. "0123456789:00ff x" with delta 1 becomes "0123456789:100 x",
   * because leading zeros are not kept. Any exception returns an empty string.
   */
  private static String shiftHexToken(String text, int delta)
  {
    try
    {
      int colon = text.indexOf(":", 10);
      String prefix = text.substring(0, colon + 1);
      String hex = text.substring(colon + 1, colon + 5);
      String suffix = text.substring(colon + 5, text.length());
      String shifted = Integer.toHexString(Integer.parseInt(hex, 16) + delta);
      return prefix + shifted + suffix;
    } catch (Exception ex) {
    }
    return "";
  }

  /**
   * Allocates 50-entry parallel queue arrays, where the same index describes one entry across all
   * of them.
   */
  private static void initArrays()
  {
    GameEngine.hpCaps = new int[50];

    GameEngine.queueUnits = new Unit[50];

    GameEngine.queueScreenX = new int[50];

    GameEngine.queueScreenY = new int[50];

    GameEngine.queueFlagsEx = new int[50];

    GameEngine.queueParam = new int[50];

    GameEngine.queueMax = -1;
  }
}
