/*
 * Builds a level in stages on static state shared across the game. advanceLoadStep does one slice
 * of work for each loadStep value: it clears pools, reads tables and sprite banks from resource
 * streams, marks the sprite slots the level needs in flagBits, and then prepares only the marked
 * slots. Each step is paced to at least 173 ms. parseScript walks the level records in headerData
 * to place the camera and entities and to set level options; step 6 scans the same records only to
 * mark slots. loadStageSprites, applyStepEffects and runStepHandler follow the same
 * one-step-per-call pattern keyed on loadStep, so a stream opened by loadResource must stay open
 * until every readBytes, loadData or prepareLayer that uses it has run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also serves as a Runnable; the loading methods below are all static and work only
 * through the shared fields.
 */
public final class GameCore
   extends Canvas implements Runnable
{
   public static final byte[] saveData;
   public static Sprite[] sprites;
   public static BluetoothLink bluetoothLink;
   public static int clipY;
   public static int clipHeight;
   public static long startTime;
   public static Image backBuffer;
   public static boolean gameOver;
   public static Image backgroundImage;
   public static Graphics offscreenGraphics;
   public static short[] shortTable;
   public static boolean particlesActive;
   public static int keyState;
   public static int tickCount;
   public static int loadStep;
   public static int pendingState;
   public static int heading;
   public static int stageScore;
   public static int timerValue;
   public static int windowIndex;
   public static Entity cursor;
   public static Entity[] actors;
   public static int x;
   public static int y;
   public static long lastTime;
   public static int phase;
   public static boolean paused;
   public static Entity selectedEntity;
   public static int bonusCount;
   public static int comboValue;
   public static int delayValue;
   public static byte[] eventBytes;
   public static int objectCount;
   public static int[] layerIds;
   public static int[] frameStack;
   public static int turnCount;
   public static int textSlot;
   public static short currentActionArg;
   public static byte[] byteTable;
   public static int animFrame;
   public static Entity[] actorList;
   public static int[] actorSpawnDelay;
   public static int[][] tileTable;
   public static int[][][] mapLayers;
   public static int turnIndex;
   public static int animTick;
   public static byte[] linkBuffer;
   public static int coinCount;
   public static int[][] distanceTable;
   public static int[][] cameraPath;
   public static int[][][] mapData;
   public static final int[][] keyCounterTable;
   public static int[][] collisionMap;
   public static int menuX;
   public static int menuY;
   public static Entity targetEntity;
   public static int loadProgress;
   public static boolean autoPlay;
   public static int camDeltaX;
   public static int camDeltaY;
   public static int camTargetDX;
   public static int buildProgress;
   public static int camTargetDY;
   public static int camSpeed;
   public static int camLimitX;
   public static int camLimitY;
   public static int retryIndex;
   public static boolean[] worldCompleted;
   /**
    * Each world's last stage is worldFirstStages[w] + worldStageCounts[w] - 1, so a world starting
    * at 4 with 5 stages ends at stage 8.
    */
   public static final int[] worldStageCounts;
   public static final int[] worldFirstStages;
   public static int currentStage;
   public static int currentWorld;
   public static Entity camera;
   public static Entity cameraTarget;
   public static int levelMode;
   public static boolean basicLevel;
   public static boolean overlayEnabled;
   public static int bonusIndex;
   public static int itemCount;
   public static int[] stageCounters;
   public static int linkState;
   public static int cacheSize;
   public static int stateFlags;
   public static int slotLimit;
   public static int hudTop;
   public static int hudBottom;
   public static int[] selectedCharacters;
   public static int[] characterVariants;
   public static boolean needsNotice;
   public static int bonusTotal;
   public static boolean rankThreeUnlocked;
   public static boolean rankTwoUnlocked;
   public static int effectCount;
   public static int levelGoal;
   public static int tilesetIndex;
   public static byte[] tileSeen;
   /**
    * Level records are read as little-endian 16-bit values. Step 6 of advanceLoadStep sets this to
    * null, and parseScript reads its length, so parseScript needs it non-null.
    */
   public static byte[] headerData;
   public static int clearCount;
   public static int tileCount;
   /**
    * One flag per frame of sprite 3; step 5 reads it and then drops it.
    */
   public static boolean[] spriteVisible;
   public static boolean menuDirty;
   public static int cheatCode;
   public static int comboCount3;
   public static int[] spriteIndex;
   /**
    * Indexed by sprite slot. A nonzero entry marks the slot as needed so that it gets prepared,
    * and 0xFFFFFFF marks it whole; setFlagBit is used where only one bit is set. Slots 128..143
    * are screen layers and 11..127 are level layers.
    */
   public static int[] flagBits;
   /**
    * Milliseconds credited to the current load so far; step 0 resets it and the pacing at the end
    * of advanceLoadStep compares it with a budget of 173 ms per step.
    */
   public static long loadElapsed;
   public static int healthPoints;
   public static int streamIndex;
   public static int nextState;
   public static boolean extraRetry;
   public static int linkTimeout;
   public static short[] codeBytes;
   public static int[] mapSizes;
   public static long[] timestamps;
   public static Graphics drawGraphics;
   public static Image drawImage;
   public static int menuStartTick;
   public static Entity[] effects;
   public static Entity[] entityPool;
   public static int entityCount2;
   public static Entity[] activeEntities;
   /**
    * Maps entity types 0..2 to a draw layer in parseScript; higher types are used as the layer
    * directly.
    */
   public static final byte[] layerByType;
   public static Entity[] spawnQueue;
   public static byte flagByte;
   public static int frameOffset;
   public static int clipMode;

   /**
    * Does the work of the single step named by loadStep and never changes loadStep itself. Steps
    * 0..8 and 21..23 have fixed jobs. Any other value falls to the default branch, which prepares
    * one batch of up to ten level layers; steps 9..20 cover slots 11..127. Afterwards the call
    * sleeps so the step lasts at least 173 ms. On the host with a connected link, it reports
    * progress on even steps.
    */
   private static void advanceLoadStep(){
      long t=System.currentTimeMillis();
      // Pacing counts from the start of this load, so the time spent by an earlier load does not
      // carry over.
      if(loadStep==0) loadElapsed=0;

      switch ( loadStep ) {

         case 0:
            clearCache();
            releaseLevelData();
            Entity.sharedCache = null;
            // New pools replace the old ones, and everything the old pools referenced is dropped.
            entityPool = new Entity[250];
            resetEffects();
            Entity.spawnPool = new Entity[30];
            effects = new Entity[40];
            mapLayers = null;
            collisionMap = null;
            camera.flags = 0;
            camera.setAction(0);
            autoPlay = false;
            targetEntity = null;
            camDeltaX = 0;
            camDeltaY = 0;
            camTargetDX = -1;
            buildProgress = 0;
            heading = 0;
            setMode(2);

            cursor = new Entity(1, null, 118, 0, 0, 12000);
            actors = new Entity[10];

            initTables();

            initEntityPool();
            // The back buffer is dropped only when gameOver is set; parseScript builds a new one
            // for overlay levels under the same condition.
            if (gameOver == true)
               backBuffer = null;
            spawnQueue = new Entity[40];
            flagByte = 0;

            System.currentTimeMillis();

            cancelTimer(1);

            // Entries 0..158 are cleared so that only the slots marked below and in step 6 get
            // loaded; flagBits must have at least 159 entries.
            for (int yk = 0; yk < 159; yk++) {
               flagBits[yk] = 0;
            }

            unloadSprites();
            unloadMenuSprites();

            // These slots are marked for every level.
            flagBits[ 49 ] = 0xFFFFFFF;
            flagBits[ 51 ] = 0xFFFFFFF;
            flagBits[ 52 ] = 0xFFFFFFF;
            flagBits[ 50 ] = 0xFFFFFFF;
            flagBits[ 59 ] = 0xFFFFFFF;
            flagBits[ 54 ] = 0xFFFFFFF;
            flagBits[ 153 ] = 0xFFFFFFF;
            flagBits[ 154 ] = 0xFFFFFFF;
            setFlagBit(142, 1);
            // On the last stage of a world that is not yet completed, slot 151 is also marked.
            if (!worldCompleted[currentWorld]
               && currentStage == worldFirstStages[currentWorld] + worldStageCounts[currentWorld] - 1) {
               flagBits[151] = 0xFFFFFFF;
            }
            // Runs after the flags are set, so only screen slots 128..143 that are still unmarked
            // lose their sprite.
            pruneSpriteSlots();
            break;

         case 1:

            loadResource( "/11" );
            // The second argument to loadData matches the depth of the array it is cast to.
            tileTable = (int[][]) loadData( 2, 2 );
            distanceTable = (int[][]) loadData( 4, 2 );
            cameraPath = (int[][]) loadData( 0, 2);
            mapData = (int[][][]) loadData( 1, 3);
            mapLayers = (int[][][]) loadData( 3, 3 );
            collisionMap = (int[][]) loadData( 9, 2 );
            closeStream();

            loadResource( "/10" );
            // The last id in the unpack list is 3 + currentStage in phase 0, so stage 2 gives 5;
            // in any other phase it is 28.
            unpackSprites( readBytes( 0 ), readBytes( 1 ), new int[]{ 0, 2, phase==0?3+currentStage:28 } );
            closeStream();

            // codeBytes is trimmed to the first mapSizes[97] entries by copying them into a new
            // array; System.arraycopy throws if codeBytes holds fewer.
            short tmp[]=new short[mapSizes[ 97 ] ];
            System.arraycopy(codeBytes, 0, tmp, 0, mapSizes[ 97 ] );
            codeBytes=tmp;
            break;

         case 2:

            loadResource( "/8" );
            animFrame = 0;
            // Each stage owns five consecutive records starting at stage * 5: +0 holds the seen
            // tiles, +1 the header and +2 the tile flags. Stage 3 therefore reads records 15, 16
            // and 17. The stream stays open until step 3.
            loadTileHeader( currentStage * 5 + 1 );
            tileSeen = loadTileSeen( currentStage * 5 + 0 );
            loadTileFlags( currentStage * 5 + 2 );
            loadMenuData();
            break;

         case 3:
            // Closes the stream that step 2 left open, before initLevel runs.
            closeStream();
            initLevel();
            break;

         case 4:
            loadResource( "/3" );
            // tilesetIndex comes from the type 20 record in parseScript. The tileset sprite is
            // record tilesetIndex and its default attribute table is the next record.
            sprites[3] = new Sprite();
            sprites[3].load(readBytes( tilesetIndex ), 0 );
            byteTable = readBytes( tilesetIndex + 1 );
            closeStream();

            // Only tiles whose attribute is still 0 take a default, looked up by the low seven
            // bits of tileSeen; for example, 0x85 looks up entry 5. Tiles set earlier keep their
            // value.
            for ( int q = 0; q < tileCount; q++ ) {
               if (getTileAttribute(q) == 0) {
                  setTileAttribute( q, byteTable[tileSeen[q] & 0x7F] );
               }
            }
            break;

         case 5:
            // For each frame flagged in spriteVisible, the module index of that frame's first
            // module, read unsigned, goes to markModuleRange. commitModules then applies all the
            // marks at once.
            if( isIncluded(3) == true ){
               for( int o = 0; o < spriteVisible.length; o++ ) {
                  if ( spriteVisible[o]==true ) {
                     int fID = sprites[3].moduleIndex[sprites[3].frameStart[o]] & 0xFF;
                     sprites[3].markModuleRange( 0, fID,  fID, -1 );
                  }
               }
               sprites[3].commitModules();
            }
            spriteVisible = null;
            System.gc();
            break;

         case 6:{

               int idx = 0;
               // Holds up to 25 parameters, so a record's count byte can be at most 29, because nA
               // - 4 parameters are stored.
               int xv[] =new int[25];

               flagBits[ 117 ] = 0xFFFFFFF;
               flagBits[ 44 ] = 0xFFFFFFF;
               flagBits[ 31 ] = 0xFFFFFFF;
               flagBits[ 34 ] = 0xFFFFFFF;
               flagBits[ 62 ] = 0xFFFFFFF;
               flagBits[ 116 ] = 0xFFFFFFF;
               flagBits[ 118 ] = 0xFFFFFFF;
               flagBits[ 119 ] = 0xFFFFFFF;
               flagBits[ 48 ] = 0xFFFFFFF;
               flagBits[ 0 ] = 0xFFFFFFF;
               flagBits[ 1 ] = 0xFFFFFFF;
               flagBits[ 15 ] = 0xFFFFFFF;

               // On the first try (retryIndex 0) of a world's last uncompleted stage, a per-world
               // slot 146 + currentWorld is marked, so world 2 marks 148. In every other case,
               // slot 145 is marked.
               if( !worldCompleted[currentWorld] && retryIndex == 0
                  && currentStage == worldFirstStages[currentWorld] + worldStageCounts[currentWorld] - 1 ){
                  flagBits[ 146 + currentWorld ] = 0xFFFFFFF;
               } else{
                  flagBits[ 145 ] = 0xFFFFFFF;
               }

               flagBits[ 144 ] = 0xFFFFFFF;
               if( currentWorld == 0 ) {
                  setFlagBit( 149, 0);
               } else {
                  setFlagBit( 149, 1);
               }
               flagBits[ 150 ] = 0xFFFFFFF;

               // Phase 0 sets one bit of slot 53 from the second character variant; other phases
               // mark the whole slot.
               if( phase == 0 ) {
                  setFlagBit( 53, characterVariants[1] );
               } else {
                  flagBits[ 53 ] = 0xFFFFFFF;
               }

               // Marks slot 55 + character index for both selected characters, so character 3
               // marks 58.
               flagBits[ 55 + selectedCharacters[0] ] = 0xFFFFFFF;
               flagBits[ 55 + selectedCharacters[1] ] = 0xFFFFFFF;

               // scan the level records and mark every sprite set they need
               while( idx < headerData.length ) {
                  // Layout: a count byte, a 2-byte key, 6 bytes of facing, x and y (skipped here),
                  // nA - 4 parameters, a 2-byte point count, then 6 bytes per point. With nA = 6
                  // and 3 points, that is two parameters followed by 18 skipped bytes.
                  int nA = headerData[idx ++ ] & 0xFF;
                  int nV;
                  // The low byte comes first, so the bytes 0x10, 0x00 give key 16.
                  short key = (short) ((headerData[idx ++ ] & 0xFF) + (((headerData[idx ++ ] & 0xFF) ) << 8) );
                  idx += 6;
                  for( int l = 0; l < nA - 4; l++ ) {
                     xv[l ]= (short) ((headerData[idx ++ ] & 0xFF) + (((headerData[idx ++ ] & 0xFF) ) << 8) );
                  }
                  // nA is reused as the byte length of the trailing points, at three 16-bit values
                  // each.
                  nA = (short) ((headerData[idx ++ ] & 0xFF)
                        + (((headerData[idx ++ ] & 0xFF) ) << 8) ) *6;
                  idx += nA;

                  // Only keys 16, 3 and 4 name a sprite set. The slot is found the same way
                  // parseScript finds it, so the sprites marked here match the entities it later
                  // creates.
                  if (key == 16) {
                     xv[ 1 ]= countValidIndices(xv[1] );
                     nV = tileTable[( xv[ 1 ] ) ][3];
                     flagBits[ nV ] = 0xFFFFFFF;
                  } else if (key == 3) {
                     flagBits[ xv[1] + 11 ] = 0xFFFFFFF;
                  } else if (key == 4) {
                     flagBits[ spriteIndex[xv[1 ]]] = 0xFFFFFFF;
                  }
               }
               headerData = null;
               System.gc();
               break;
            }

         // Does nothing except take up the pacing delay for this step.
         case 7:
            break;

         case 8:

            // Prepares each marked screen slot 128..143; the second argument is the slot's
            // position in that range, 0..15.
            loadResource( "/5" );
            for( int l = 0; l < 16; l++ ) {
               if ( flagBits[ 128 + l] != 0) {
                  prepareLayer( 128 + l, l );
               }
            }
            closeStream();

            // Records in this stream are numbered slot - 11, so slot 93 reads record 82; slot 113
            // is the exception and reads record 102.
            loadResource( "/4" );
            sprites[93] = new Sprite();
            sprites[93].load( readBytes( 93 - 11 ), 0 );
            sprites[29] = new Sprite();
            sprites[29].load( readBytes( 29 - 11 ), 0 );
            sprites[114] = new Sprite();
            sprites[114].load( readBytes( 114 - 11 ), 0 );
            sprites[116] = new Sprite();
            sprites[116].load( readBytes( 116 - 11 ), 0 );
            sprites[47] = new Sprite();
            sprites[47].load( readBytes( 47 - 11 ), 0 );
            sprites[91] = new Sprite();
            sprites[91].load( readBytes( 91 - 11 ), 0 );
            boolean b=false;
            // Slot 105 is loaded only when none of the slots 103..106 is marked.
            for ( int i=103; i<= 106; i ++ ) {
               if( flagBits[ i ] != 0 ) {
                  b=true;
                  break;
               }
            }
            if (!b) {
               sprites[105] = new Sprite();
               sprites[105].load(readBytes(105 - 11), 0);
            }
            sprites[113] = new Sprite();
            sprites[113].load( readBytes( 102 ), 0 );

            // The "/4" stream is left open; the default batches prepare layers from it, and the
            // last batch closes it.
            break;

         case 21:
            bonusCoins();
            // Only linked play (phase 1) caches every object here.
            if( phase == 1 ) {
               cacheObjectsAll();
            }
            resetGrid();
            break;

         case 22:
            // The 224 by 224 offscreen image is created only once; its clip covers 176 by 220 of
            // it.
            if( backgroundImage == null ) {
               try {
                  backgroundImage = Image.createImage( 224, 224 );
                  offscreenGraphics  = backgroundImage.getGraphics();
               } catch( Exception e ) {
                  recordError( e, "bb" );
               }
               offscreenGraphics.setClip(0, 0, 88 * 2, 110 * 2);
            }
            break;

         case 23:
            {

            particlesActive=false;
            // levelMode comes from the type 20 record: 1 selects particle set 0, 2 selects set 1,
            // and any other value leaves particles off.
            if(levelMode==1){
               initParticles(0)     ;particlesActive=true;
            }
            else if(levelMode==2){
               initParticles(1)   ;particlesActive=true;
            }

            frameOffset = getFrameOffset();

            needsNotice = true;

            resetKeyCounters(2);
            centerOnSprite(camera);
            // The host waits in state 20 with linkTimeout set to 20000; every other device resets
            // and goes to state 4.
            if(isHost()){

               setState(20);
               linkTimeout=20000;
            }
            else {
               resetState2();

               setState(4);
            }
            // Linked play is set up only after the state has been chosen.
            if(phase==1){
               initLinkedGame();
               setSyncFlags(true, false);
            }
            setState2(0);
            break;
            }

         default:
            {
               // remaining steps each prepare up to ten of the layers 11..127
               int i = loadStep - 9;
               // Batch i covers slots 11 + 10i onward, capped at ten slots. For loadStep 9 (i = 0)
               // that is slots 11..20. For loadStep 20 (i = 11), nShift is 127 - 10 - 110 = 7,
               // which covers slots 121..127.
               int nShift = 127 - 10 - ( i > 0 ? ( i * 10 ) : 0 );

               if( nShift > 10 )
                  nShift = 10;
               int first = 11 + ( loadStep - 9 ) * 10;
               for ( int l = first; l < first + nShift; l ++ ) {
                  if( flagBits[ l ] != 0 ) {
                     // The second argument is the slot minus 11, matching the record numbering
                     // used in step 8.
                     prepareLayer( l, l - 11 );
                  }
               }
               // After the final batch, closes the stream that step 8 opened.
               if( i == 11 ) {
                  closeStream();
               }
               break;
            }
      }
      System.gc();

      // pace the loading steps to at least 173 ms each
      long te=System.currentTimeMillis();
      // If the clock went backwards, pacing is skipped for this step.
      if(te>=t){

         // The budget is 173 ms times the number of steps done. At step 2 the budget is 519; if
         // 300 ms are credited and this step took 100 ms, the total of 400 falls short, so the
         // call sleeps 73 ms and credits 173, giving 473.
         if(loadElapsed+te-t>=(loadStep+1)*173){
            loadElapsed+=te-t;
         } else{

            try{Thread.sleep(173-te+t);}catch(Exception ee){}
            loadElapsed+=173;
         }
      }

      if( isHost() ) {

         if ( bluetoothLink.isConnected() ) {
            // While connected, the host sends a progress pair on every even step.
            if( loadStep % 2 == 0 ) {
               bluetoothLink.sendPair((byte) 0x03, (byte) 0x00 );
            }
         }
      }
   }

   /**
    * Loads character sprites one distanceTable row per call, with row = loadStep - 1. The first
    * call also reads distanceTable, opens "/4" and loads six fixed slots. Every call with a valid
    * row loads the sprites named in its columns 5 and 6, both flipped when column 19 is nonzero.
    * The call one past the last row closes the stream, sets healthPoints to 50 and enters state
    * 23. With three rows, loadStep 1..3 load the rows and loadStep 4 finishes; loadStep 0 does
    * nothing.
    */
   private static void loadStageSprites() {

      int idx = loadStep - 1;

      if( idx < 0 ) {
         return;
      }

      if( idx == 0 ) {
         loadResource( "/11" );
         distanceTable = (int[][]) loadData( 4, 2 );
         closeStream();
         // Holds the last row index while the rows load.
         healthPoints = distanceTable.length - 1;

         loadResource( "/4" );
         sprites[ 58 ] = new Sprite();
         sprites[ 58 ].load( readBytes( 47 ), 0 );
         sprites[ 59 ] = new Sprite();
         sprites[ 59 ].load( readBytes( 48 ), 0 );
         sprites[ 55 ] = new Sprite();
         sprites[ 55 ].load( readBytes( 44 ), 0 );
         sprites[ 56 ] = new Sprite();
         sprites[ 56 ].load( readBytes( 45 ), 0 );
         sprites[ 57 ] = new Sprite();
         sprites[ 57 ].load( readBytes( 46 ), 0 );
         sprites[ 60 ] = new Sprite();
         sprites[ 60 ].load( readBytes( 49 ), 0 );
      }

      if( idx < distanceTable.length) {
         int a = distanceTable[idx ][5];
         int b = distanceTable[idx ][6];
         int flipped = distanceTable[ idx ][19] == 0 ? 0 : 1;

         sprites[a] = new Sprite();
         // The record number is the slot minus 11, as elsewhere in the "/4" stream.
         sprites[a].load(readBytes(a - 11), 0 );
         sprites[a].setFlipped(flipped );

         sprites[b] = new Sprite();
         sprites[b].load(readBytes(b - 11), 0 );

         sprites[b].setFlipped(flipped );
      }

      if( idx == distanceTable.length) {
         closeStream();
         healthPoints = 50;
         setState( 23 );
      }
   }

   /**
    * Drops distanceTable and releases slots 11..127, except the eight that step 8 and setupScreen
    * load for every screen.
    */
   private static void releaseStageSprites() {
      distanceTable = null;
      for( int k = 11; k < 128; k ++ ) {
         if( k != 93
            && k != 91 && k != 105
            && k != 29 && k != 114
            && k != 113 && k != 116
            && k != 47 &&  sprites[k] != null ) {
               sprites[k].release();
               sprites[k] = null;
         }
      }
   }

   /**
    * Another sequence with one step per call. Step 0 resets the target and the entity pool. Step 2
    * reloads slot 142 with bits 1 and 2 from "/5". Step 3 opens "/4" and prepares slot 63, leaving
    * the stream open for step 4, which prepares slot 151, closes the stream, enters state 27 and
    * records the tick it started.
    */
   private static void applyStepEffects(){
      if(loadStep==0){
         cameraTarget.x=0;
         cameraTarget.y=0;
         initEntityPool();
         return;
      }
      if(loadStep==1){

         return;
      }
      if( loadStep == 2 ) {
         // The old sprite is released before prepareLayer fills the slot again.
         if (sprites[ 142 ] != null) {
            sprites[ 142 ].release();
            sprites[ 142 ] = null;
         }
         loadResource( "/5" );
         setFlagBit( 142, 1);
         setFlagBit( 142, 2);
         prepareLayer( 142, 14 );
         closeStream();
         return;
      }
      if( loadStep == 3 ) {
         loadResource( "/4" );
         flagBits[ 63 ] = 0xFFFFFFF;
         // The second argument follows the slot's position in its range: 63 - 11 gives 52 here,
         // 142 - 128 gives 14 above, and 151 - 144 gives 7 below.
         prepareLayer( 63, 52 );
         return;

      }
      if( loadStep == 4 ) {
         flagBits[151] = 0xFFFFFFF;
         prepareLayer( 151, 7 );
         closeStream();
         setState(27);
         menuStartTick=tickCount;
      }
   }

   /**
    * Only the references of unmarked screen slots are dropped; the garbage collector reclaims them
    * afterwards.
    */
   private static void pruneSpriteSlots() {
      for( int i = 128; i < 144; i ++ ) {
         if( flagBits[ i ] == 0 ) {
            sprites[ i ] = null;
         }
      }
      System.gc();
   }

   /**
    * Loads the fixed set of screen slots. It clears 128..143 and marks a fixed subset; when
    * clipMode is 1 it also sets bit 0 of slot 142. It then points drawing at the offscreen image,
    * prepares the marked layers from "/5", and loads the shared sprites from "/4". Unlike step 8,
    * it always loads slot 105 and closes the stream itself.
    */
   private static void setupScreen() {
      for( int i = 0; i < 16; i ++ ) {
         flagBits[ 128 + i ] = 0;
      }

      flagBits[ 128 ] = 0xFFFFFFF;
      flagBits[ 129 ] = 0xFFFFFFF;
      flagBits[ 130 ] = 0xFFFFFFF;
      flagBits[ 131 ] = 0xFFFFFFF;
      flagBits[ 132 ] = 0xFFFFFFF;
      flagBits[ 133 ] = 0xFFFFFFF;
      flagBits[ 143 ] = 0xFFFFFFF;

      setFlagBit( 142, 1);
      // Slot 142 always gets bit 1; clipMode 1 also adds bit 0.
      if( clipMode == 1 ) setFlagBit( 142, 0 );

      flagBits[ 141 ] = 0xFFFFFFF;
      flagBits[ 134 ] = 0xFFFFFFF;
      flagBits[ 136 ] = 0xFFFFFFF;
      flagBits[ 138 ] = 0xFFFFFFF;
      flagBits[ 140 ] = 0xFFFFFFF;

      pruneSpriteSlots();

      if ( backgroundImage == null ) {
         try {
            backgroundImage = Image.createImage( 224, 224 );
            offscreenGraphics  = backgroundImage.getGraphics();
         } catch( Exception e ) {
            recordError( e, "bb" );
         }
      }
      offscreenGraphics.setClip(0, 0,  88 * 2, 110 * 2);

      // Drawing goes to the offscreen image from here on.
      drawGraphics = offscreenGraphics;
      drawImage = backgroundImage;

      loadResource( "/5" );

      for( int l = 0; l < 16; l++ ) {
         if ( flagBits[ 128 + l] != 0) {
            prepareLayer( 128 + l, l );
         }
      }
      closeStream();

      loadResource( "/4" );
      sprites[93] = new Sprite();
      sprites[93].load( readBytes( 93 - 11 ), 0 );
      sprites[29] = new Sprite();
      sprites[29].load( readBytes( 29 - 11 ), 0 );
      sprites[114] = new Sprite();
      sprites[114].load( readBytes( 114 - 11 ), 0 );
      sprites[116] = new Sprite();
      sprites[116].load( readBytes( 116 - 11 ), 0 );
      sprites[47] = new Sprite();
      sprites[47].load( readBytes( 47 - 11 ), 0 );
      sprites[91] = new Sprite();
      sprites[91].load( readBytes( 91 - 11 ), 0 );
      sprites[105] = new Sprite();
      sprites[105].load( readBytes( 105 - 11 ), 0 );
      sprites[113] = new Sprite();
      sprites[113].load( readBytes( 102 ), 0 );
      closeStream();
   }

   /**
    * Steps back out of a level one step per call. When nextState is 18, loadStep is forced to 6,
    * so everything happens in one call. Step 6 clears the frame stack, enters nextState, pushes
    * frame 52 once if extraRetry is set, and clears that flag so the push is not repeated.
    */
   private static void runStepHandler() {

      if (nextState == 18) {
         loadStep = 6;
      }
      if( loadStep == 0 ) {
         resetSession();
      } else if( loadStep == 1 ) {
         unloadSprites();
      } else if( loadStep == 2 ) {
         unloadMenuSprites();
      } else if( loadStep == 3 ) {
         loadResource( "/10" );
         unpackSprites( readBytes(0),readBytes(1), new int[]{0,1});
         closeStream();
      } else if (loadStep == 4) {
         loadTables();

      } else if( loadStep == 5 ) {
         setupScreen();
      } else if( loadStep == 6 ) {
         clearFrameStack();
         setState(nextState);
         if (extraRetry) {
            pushFrame(52);
            extraRetry = false;
         }
         pauseSession();
      }

      System.gc();
   }

    /**
     * Creates the level's contents from the records in headerData, which use the layout scanned in
     * step 6 of advanceLoadStep. Facing, x and y are read here instead of skipped. The HUD band is
     * reset to 25..195 and currentActionArg to -1 before the records are read.
     */
    private static void parseScript() {
        animTick = 0;
        resetKeyCounters(4);
        hudTop = 25;
        hudBottom = 195;
        currentActionArg = -1;

        int idx = 0;
        int xv[] = new int[25];

        // Points are stored as three values each, so a record may carry at most 20 points.
        int nE[] = new int[60];

        clearAll();

        // each record: parameter count, type, facing, x, y, parameters, then a list of points
        while (idx < headerData.length) {
            int nA = headerData[idx++] & 0xFF;
            int nX;

            short key = (short) ((headerData[idx++] & 0xFF) + (((headerData[idx++] & 0xFF)) << 8));
            short off = (short) ((headerData[idx++] & 0xFF) + (((headerData[idx++] & 0xFF)) << 8));
            short x = (short) ((headerData[idx++] & 0xFF) + (((headerData[idx++] & 0xFF)) << 8));
            short y = (short) ((headerData[idx++] & 0xFF) + (((headerData[idx++] & 0xFF)) << 8));

            int i;
            for (i = 0; i < nA - 4; i++) {
                xv[i] = (short) ((headerData[idx++] & 0xFF) + (((headerData[idx++] & 0xFF)) << 8));
            }

            // Parameters a record omits read as 0, so values from the previous record never leak
            // into this one.
            while (i < 25) {
                xv[i++] = 0;
            }

            nX = (short) ((headerData[idx++] & 0xFF) + (((headerData[idx++] & 0xFF)) << 8));
            for (int k = 0; k < nX * 2 + 1 * nX; k++) {

                nE[k] = (short) ((headerData[idx++] & 0xFF) + (((headerData[idx++] & 0xFF)) << 8));
            }

            switch (key) {
                case 1: {
                    // Positions are stored with 8 fractional bits. The grid cell is found from
                    // camera.x / 32 and camera.y / 16: x = 100 gives 25600, which becomes column
                    // 3, and y = 100 gives row 6.
                    camera.x = x * 256;
                    camera.y = y * 256;
                    camera.facing = off;
                    addSprite(camera, (byte) 7);
                    camera.updateBounds();
                    GameCore.x = (camera.x / 16 / 2) >> 8;
                    GameCore.y = (camera.y / 16) >> 8;
                }
                break;

                case 3: {
                    // Type 3 parameters count slots from 11, the first level slot.
                    xv[1] += 11;
                    createSprite(xv[0], xv[1], xv[2], x, y, off);
                }
                break;

                case 4: {
                    xv[1] = spriteIndex[xv[1]];
                    createSpriteFromData(x, y, off, xv);
                }
                break;

                case 5: {
                    addZone(x, y, xv);
                }
                break;

                case 7: {
                    // tileIndexAt takes fixed-point coordinates, so the record's x and y are
                    // shifted by 8.
                    setTileAttribute(tileIndexAt(x << 8, y << 8), xv[0]);
                }
                break;

                case 9:
                case 10:
                case 11:
                case 19:
                case 21: {

                    Entity ent = new Entity(key, xv, -1, x, y, off);
                    addTransient(ent);
                }
                break;

                case 14: {

                    // Row xv[1] of distanceTable names the sprite in column 5, the same column
                    // loadStageSprites loads.
                    int[] spriteRecord = distanceTable[(xv[1])];

                    int sprite = spriteRecord[5];

                    Entity ent = new Entity(key, xv, sprite, x, y, 3000);
                    int anim = ent.attributes[25];
                    ent.setAnimation(anim);
                    activeEntities[entityCount2++] = ent;

                    ent.facing = off;
                    // Types 0..2 map to a layer through layerByType; higher types are used as the
                    // layer.
                    addSprite(ent, (byte) (xv[0] <= 2 ? layerByType[xv[0]] : xv[0]));
                    if (ent.attributes[9] == 1) {
                        ent.companion = new Entity(1, null, 52, 0, 0, 12000);
                    }
                    if (ent.attributes[11] > 0) {
                        ent.playAnimation(0, anim, ent.attributes[26]);
                    }
                    // Attribute 4 equal to 2 gives the entity behavior 4 and marks slot 127 so
                    // that slot's sprites get loaded.
                    if (ent.attributes[4] == 2) {
                        ent.flags |= 0x40000;
                        ent.setBehavior(4);
                        flagBits[127] = 0xFFFFFFF;
                    }
                }
                break;

                case 16: {
                    xv[1] = countValidIndices(xv[1]);

                    int sprite = tileTable[xv[1]][3];

                    Entity ent = new Entity(key, xv, sprite, x, y, 3000);
                    ent.setAnimation(ent.attributes[9]);

                    // An entity whose resolved index is 8 sets attribute 8 on the tile under it.
                    if (xv[1] == 8) {
                        setTileAttribute(tileIndexAt(ent.x, ent.y), 8);
                    }

                    activeEntities[entityCount2++] = ent;

                    ent.facing = off;
                    addSprite(ent, (byte) (xv[0] <= 2 ? layerByType[xv[0]] : xv[0]));
                    // animTick counts the entities whose attribute 15 has bit 3 set.
                    if ((ent.attributes[15] & 8) != 0) {
                        animTick += 1;
                    }
                }
                break;

                case 17: {
                    addTrigger(xv[0], xv[1], xv[2]);
                }
                break;

                case 20: {
                    levelMode = xv[2];
                    tilesetIndex = xv[3];
                    // Values 200..203 map to tilesets 2, 0, 4 and 6; any other value is used as
                    // given.
                    if (tilesetIndex == 200) {
                        tilesetIndex = 2;
                    } else if (tilesetIndex == 201) {
                        tilesetIndex = 0;
                    } else if (tilesetIndex == 202) {
                        tilesetIndex = 4;
                    } else if (tilesetIndex == 203) {
                        tilesetIndex = 6;
                    }
                    basicLevel =
                            xv[1] == 0;
                    levelGoal =
                            xv[4];

                    overlayEnabled = false;
                    bonusIndex = 0;

                    stageCounters = new int[7];

                    rankThreeUnlocked = false;
                    rankTwoUnlocked = false;
                    slotLimit = 6;

                    flagBits[121] = 0xFFFFFFF;

                    flagBits[124] = 0xFFFFFFF;

                    // In phase 0, bonusTotal unlocks features: 300000 unlocks the overlay (when
                    // bit 1 of xv[1] is set), 430000 rank two, 580000 rank three and 750000 slots
                    // 123 and 127. Any other phase unlocks all of them. For example, 500000 in
                    // phase 0 with xv[1] = 2 gives the overlay and rank two but not rank three.
                    if (!basicLevel) {
                        if (phase != 0 || bonusTotal >= 750000) {

                            flagBits[123] = 0xFFFFFFF;

                            flagBits[127] = 0xFFFFFFF;

                        }

                        if ((xv[1] & 2) != 0
                                && (phase != 0 || bonusTotal >= 300000)
                                ) {
                            if (gameOver) {
                                // The pixel count 48 * 44 matches the 44 by 48 image; every pixel
                                // gets the same ARGB value, with alpha processing on.
                                int[] m = new int[48 * 44];
                                for (int m2 = 0; m2 < m.length; m2++)
                                    m[m2] = 0x600D004C;
                                backBuffer = Image.
                                        createRGBImage(m, 44, 48, true);
                            }

                            overlayEnabled = true;
                            // The overlay lowers slotLimit from 6 to 3.
                            slotLimit = 3;
                            flagBits[122] = 0xFFFFFFF;
                            flagBits[125] = 0xFFFFFFF;
                        }
                        if (phase != 0
                                || bonusTotal >= 430000) {
                            flagBits[122] = 0xFFFFFFF;

                            rankTwoUnlocked = true;
                        }
                        if (
                                phase != 0
                                        || bonusTotal >= 580000) {
                            rankThreeUnlocked = true;
                            flagBits[126] = 0xFFFFFFF;
                        }
                    }

                    // Bits 0..5 of xv[0] mark slots 134..139, so xv[0] = 5 marks 134 and 136.
                    for (int k = 0; k < 6; k++) {
                        if ((xv[0] & 1 << k) != 0) {
                            flagBits[134 + k] = 0xFFFFFFF;

                        }
                    }

                }
                break;

            }
        }

        // When menuDirty is set, the camera goes back to the position kept in cheatCode and
        // comboCount3, overriding the type 1 record, and the flag is cleared so this happens only
        // once.
        if (menuDirty) {
           camera.x=cheatCode;
           camera.y=comboCount3;
           menuDirty=false;

            camera.updateBounds();
            centerOnSprite(camera);
        }
    }

    /**
     * Drops the per-level turn and actor data; step 0 calls this before building new pools.
     */
    private static void releaseLevelData() {
         resetTextSlots();
         resetTurnArrays();
         actorList = null;
         actorSpawnDelay = null;
   }

   /**
    * Drops every table that step 1 reads from the "/11" stream.
    */
   private static void releaseLoadedArrays() {
      mapData = null;
      tileTable = null;
      distanceTable = null;
      cameraPath = null;
      mapLayers = null;
      collisionMap = null;
   }
}
