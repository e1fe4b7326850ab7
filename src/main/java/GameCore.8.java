/*
 * Runs a fixed-screen mobile game on a javax.microedition.lcdui Canvas, with all state held in
 * static fields that every method reads and writes. updateGame is the per-tick step: it counts
 * down timers, checks a key sequence, applies and clears the events queued on Sprite, routes input
 * through updateInput on play screens 0 and 110, then dispatches on screenState. paintScreen draws
 * by the same screenState values into screenGraphics, so that field must be set before it runs.
 * centerView keeps a window of map tiles current as the view moves, and sortEntities orders
 * sprites by sortKey before drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable
{
    public static final int[] constTable;
    public static final int[][] constGrid;
    public static int redrawFlags;
    public static Renderer renderer;
    public static SoundPlayer soundPlayer;
    public static int currentFrame;
    /**
     * Counts matched presses of the key sequence checked in updateGame; it runs from 0 to 4 and
     * goes back to 0 on a miss or after the fifth match.
     */
    public static int initStep;
    public static String titleText;
    public static String infoText;
    public static boolean paused2;
    /**
     * Counted down once per updateGame tick while it is zero or more, so it comes to rest at -1;
     * reaching exactly 0 triggers tryAction once, and needsNotice waits until it is below zero.
     */
    public static int lockCount;
    public static int tickCount;
    public static int frameDelta;
    public static boolean particlesActive;
    public static int levelIndex;
    public static int stageIndex;
    public static boolean soundEnabled;
    public static int animFrame2;
    public static int scrollOffset;
    public static int menuIndex;
    public static int menuOffset;
    public static int aimAngle;
    public static int actionArgument;
    public static int selectedItem;
    public static int mode;
    public static boolean hasTarget;
    public static int moveMarker;
    public static int textOffset;
    public static int textWidth;
    public static int textHeight;
    public static long lastTickTime;
    public static int phase;
    public static int resourceId;
    public static int messageDelay;
    public static int pageIndex;
    public static int levelResult;
    public static int turnIndex;
    public static int layerCount;
    public static byte[] syncBuffer;
    public static int resetCounter;
    public static boolean inMenu;
    public static int argValue;
    public static int delayFrames;
    public static byte[] actionBuffer;
    public static int[] screenOffsets;
    public static boolean redrawNeeded;
    public static short[] childIndices;
    public static int rightTurns;
    public static int leftTurns;
    public static Sprite[] enemies;
    public static int unitCursor;
    public static int[] saveData;
    public static int[][][] tileLayers;
    public static int scrollSpeed;
    public static boolean actionDone3;
    public static int commandCode;
    public static int timerValue;
    public static int inputDelay;
    public static int updateCount;
    public static int paintCount;
    public static int cameraSpeed;
    public static boolean awaitingInput;
    public static int timerStep;
    public static byte[] networkBuffer;
    public static int[][] requestQueue;
    public static final int[][] keyCounterTable;
    public static int[] levelIds;
    public static short[] angleTable;
    public static short[] cosineTable;
    public static int timerCount;
    public static Sprite[] entities;
    public static int unitCount;
    public static int attackCooldown;
    public static Sprite cursorUnit;
    public static int sceneIndex;
    public static int turnTimer;
    /**
     * Read at actionsAllowed and at actionsDone-1, which wraps from 0 to 49, so it is used as a
     * ring of 50 entries; the value 4 there changes which input branches run.
     */
    public static int[] damageLog;
    public static Sprite[] linkedSprites;
    public static int actionsDone;
    public static int actionsAllowed;
    public static boolean attackedFlag;
    public static boolean hasMoved;
    public static int activeSpriteCount;
    public static int menuPage;
    public static int cooldown;
    public static int screenState;
    public static int lastSavedLevel;
    public static final int[] menuIds;
    public static int selectedMenuId;
    public static int progressValue;
    public static int commandState;
    public static Sprite baseUnit;
    public static Sprite camera;
    public static int backdrop;
    public static boolean autoMove;
    public static int bonus;
    public static boolean attackMode;
    public static boolean multiplayer;
    public static boolean endingTurn;
    public static boolean bonusMode;
    public static int bonusTier;
    public static int backgroundState;
    public static int statusIndex;
    /**
     * camTargetX and camTargetY hold the last position passed to centerView.
     */
    public static int camTargetX;
    public static int camTargetY;
    /**
     * centerView uses this as the map column at the left edge of the cached tile window, which is
     * 7 columns wide.
     */
    public static int lives;
    /**
     * centerView uses this as the map row at the top of the cached window, which is 14 rows high.
     */
    public static int menuCount;
    /**
     * Ring offset of the cached columns, kept in 0..6 by centerView as the window scrolls.
     */
    public static int ammo;
    /**
     * Ring offset of the cached rows, kept in 0..13 by centerView.
     */
    public static int exitCount;
    /**
     * When set, the next centerView call rebuilds the whole tile window instead of scrolling it.
     */
    public static boolean cameraDirty;
    public static int viewHeight;
    public static boolean canRetreat;
    public static int minActionPoints;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    /**
     * Indexed by currentPlayer and compared with minActionPoints before the aim or heat modes can
     * start.
     */
    public static int[] apLeft;
    public static int currentPlayer;
    public static boolean actionDone;
    public static boolean isDead;
    public static int actionCounter;
    public static long startTime;
    public static boolean allowMulti;
    public static boolean needsNotice;
    public static boolean isLoaded;
    public static boolean fastMode;
    public static int aiTimer;
    public static boolean actionPending;
    public static boolean canAct;
    public static boolean isDone;
    public static int bannerY;
    public static int attackPower;
    public static boolean heatFull;
    public static int cachedLevel;
    public static int groundStyle;
    public static int columnCount;
    public static int mapHeight3;
    public static int fadeStep;
    public static byte[] cachedBitmap;
    public static int messageId;
    public static boolean animating;
    public static boolean autoPlay2;
    public static boolean flagAI;
    public static int turnBudget;
    public static boolean cacheDirty;
    public static int savedLevel;
    public static int[] animTable;
    public static boolean messagePending;
    public static int menuTimer2;
    public static boolean needsRedraw;
    public static Sprite[] activeEntities;
    /**
     * heldKeys and pressedKeys are key bitmasks; held bits drive repeating actions such as turning
     * and bonus changes, and pressed bits drive one-shot actions.
     */
    public static int heldKeys;
    public static int pressedKeys;
    public static Graphics screenGraphics = null;
    public static int clipMode;

    private static void updateInput()
	{
		// While queued actions remain (actionsDone differs from actionsAllowed) in a multiplayer
		// turn that is ending, input is dropped unless phase is 1, flagAI is set and no online
		// peer is awaited.
		if(isMultiplayer()&&endingTurn&&(isOnline()&&isWaitingForPeer()||phase!=1||!flagAI)&&actionsDone!=actionsAllowed) {
			return;
		}
  
		// Any held key in mask 0xdffff cancels actionDone only for a single-player unit with move
		// points left and no active sprites; it also hides the banner unless attackPower is 6.
		if(canAct&&(heldKeys&0xdffff) != 0) {
			if(!fastMode&&!isDead&&cursorUnit.stats[7]-actionCounter>0&&!isMultiplayer()&&activeSpriteCount==0) {
				actionDone=false;
			}
			if(attackPower!=6) {
				bannerY=-1;
			}
		}
		if(cursorUnit!=null&&bannerY<=0) {
			cursorUnit.setFlag(16384);
		}
		// Key 0x8000 either opens frame 16 and state 6, when nothing is pending, or switches to
		// attackMode, which later makes processTurn run once the action queue is empty.
		if(screenState!=110&&canAct&&allowMulti&&(pressedKeys&32768) != 0&&(!endingTurn||flagAI)&&menuTimer2!=60&&((isOnline()&&!isWaitingForPeer())||!isOnline())) {
			if(!actionPending&&!flagAI)
			{
				pushFrame(16);
				setState(6);
				return;
			}
			attackMode=true;
			if(multiplayer&&messageId==809) {
				cachedBitmap=null;
				messageId=-1;
			}
			// With flagAI in phase 1, the queue is marked drained by making actionsAllowed equal
			// actionsDone, and the turn budget is zeroed.
			if(phase==1&&flagAI) {
				actionsAllowed=actionsDone;
				actionDone3=false;
				awaitingInput=false;
				turnBudget=0;
			}
		}
		// Screen 110 handles its own keys: mask 16416 retreats when canRetreat allows it, and mask
		// 3332 turns the page; both stop all further input handling for this tick.
		if(screenState==110)
		{
			if((pressedKeys&16416)!=0)
			{
				if(canRetreat) {
					redrawNeeded=true;
					resetKeyCounters(3);
				}
				return;
			}
			if((pressedKeys&3332)!=0)
			{
				updatePage();
				return;
			}
		}
		if(screenState==110&&(selectedMenuId!=menuIds[3])&&(pressedKeys&0x8000)!=0)
		{
			if(!canRetreat) {
				return;
			}
			resetKeyCounters(3);
			// Relies on stepTurn moving screenState away from 110; every step sets redrawNeeded
			// before finishLevel closes the level.
			while(screenState==110) {
				redrawNeeded=true;
				stepTurn();
			}
			if(inMenu) {
				ensureMenuPage();
				argValue=6;
			}
			finishLevel();
			return;
		}
		if(!isDone&&startTime>0&&!actionPending&&screenState!=110) {
			updateTimer();
		}
		// processTurn returns true while the turn continues, so actionDone becomes the negation of
		// its result.
		if(phase==1&&flagAI&&actionsDone==actionsAllowed)
		{
			actionDone=!processTurn();
			return;
		}
		// Direct control applies only while startTime is below 45000 and the cursor unit, if there
		// is one, has stats[8] above zero; otherwise the else branch at the end runs tickGame
		// instead.
		if(!actionDone&&startTime<45000&&(cursorUnit==null||cursorUnit.stats[8]>0))
		{
			if(isOnline()&&autoPlay2)
			{
				updateTimer2();
				actionDone=!processTurn();
				return;
			}
			if(!autoMove||!canAct) {
				updateTimer2();
			}
			if(!canAct) {
				updateTurn();
				return;
			}
			// Player commands are accepted only when the action queue is empty, or when the entry
			// at actionsAllowed holds 4.
			if((actionsDone==actionsAllowed||damageLog[actionsAllowed]==4)&&screenState!=110)
			{
				if(isOnline()&&isWaitingForPeer()) {
					return;
				}
				if(attackMode)
				{
					bannerY=-1;
					actionDone=!processTurn();
					return;
				}
				if(flagAI||(isMultiplayer()&&!canEndTurn(false))) {
					return;
				}
				// A large unit needs aiTimer above 1, and any other unit needs it above 0, besides
				// enough action points, no turn ending and an idle unit.
				if(apLeft[currentPlayer]>=minActionPoints&&!actionDone3&&(aiTimer>0&&!cursorUnit.isLarge()||cursorUnit.isLarge()&&aiTimer>1)&&!endingTurn&&!cursorUnit.isBusy()&&actionsDone==actionsAllowed)
				{
					if(mode!=4)
					{
						if((pressedKeys&0x448000)!=0)
						{
							// Mask 0x448000 is 0x400000, 0x40000 and 0x8000; heatFull turns on
							// only when it was off and the press held just 0x40000 from that set,
							// while any other press turns it off and selects mode 2.
							heatFull=!heatFull&&((pressedKeys&0x408000)==0);
							if(heatFull)
							{
								if(multiplayer) {
									loadResource(827);
								}
								// saveGame runs only when cachedLevel first changes to 2; the
								// repeated assignment after it leaves the value the same.
								if(cachedLevel!=2)
								{
									cachedLevel=2;
									saveGame();
								}
								cachedLevel=2;
								setMode(9);
								if(menuTimer2!=60)
								{
									// Sets the entry to 1 when fewer than 6 action points remain,
									// and to 0 otherwise.
									animTable[52] = apLeft[currentPlayer]<6?1:0;
									pushFrame(60);
									return;
								}
							}
							else
							{
								setMode(2);
							}
							return;
						}
					}
					else
					{
						if ((pressedKeys & 0x4020) != 0 && baseUnit.status != 1)
						{
							enqueueEffect(8, cursorUnit, baseUnit.x, baseUnit.y, 1, backdrop);
						}
					}
				}
				updateCamera3();
				if(menuTimer2==60) {
					return;
				}
				if(mode==1)
				{
					if ((pressedKeys & 0x80000) != 0 && actionCounter < cursorUnit.stats[7])
					{
						setViewPosition(cursorUnit.x, cursorUnit.y);
						setMode(2);
						return;
					}
					// Held keys change bonus in steps of 20 within 0..350; for example 340 plus 20
					// gives 360, which is cut back to 350.
					if((heldKeys&0x404)!=0)
					{
						bonus+=20;
						if(bonus>350) {
							bonus=350;
						}
						return;
					}
					if((heldKeys&2304)!=0)
					{
						bonus-=20;
						if(bonus<0) {
							bonus=0;
						}
						return;
					}
					// Confirming in mode 1 queues effect 6 with actionArgument and blocks new
					// commands through actionPending.
					if((pressedKeys&16416)!=0&&actionsDone==actionsAllowed&&canAct)
					{
						enqueueEffect(6, cursorUnit, actionArgument, 0);
						actionPending=true;
						return;
					}
				}
				else
				{
					if(allowMulti&&(pressedKeys&0x80000)!=0)
					{
						if(aiTimer<=0)
						{
							playSound(100, 6, 0, 1, 1, 122);
							return;
						}
						setMode(1);
						return;
					}
				}
				if(mode==0)
				{
					if((pressedKeys&0x1)!=0)
					{
						setViewPosition(cursorUnit.x, cursorUnit.y);
						setMode(2);
						return;
					}
				}
				else
				{
					if(actionsDone==actionsAllowed)
					{
						if((pressedKeys&0x1)!=0)
						{
							setViewPosition(cursorUnit.x, cursorUnit.y);
							setMode(0);
							baseUnit.flags&=~(0x40000);
							return;
						}
						if(mode==4&&(pressedKeys&0x40000)!=0)
						{
							setViewPosition(cursorUnit.x, cursorUnit.y);
							setMode(2);
							return;
						}
					}
				}
				if(mode==1)
				{
					if((heldKeys&0x2040)!=0)
					{
						turnRight();
					}
					else
					{
						if((heldKeys&0x1010)!=0)
						{
							turnLeft();
						}
						else
						{
							selectedItem=0;
						}
					}
				}
				int prevIndex;
				// Wraps the previous index into the 50-entry ring, so actionsDone 0 reads entry
				// 49.
				if((prevIndex=actionsDone-1)<0)
				{
					prevIndex=49;
				}
				// Movement runs in mode 2, or while a queued entry 4 is still running, as long as
				// the unit has not attacked, moveMarker is not negative and the game is
				// single-player.
				if(mode==2||((actionsDone!=actionsAllowed)&&canAct&&damageLog[prevIndex]==4&&moveMarker >=0&&!attackedFlag&&!isMultiplayer()))
				{
					if((pressedKeys&0x44020)!=0)
					{
						if(aiTimer<=0)
						{
							playSound(100, 6, 0, 1, 1, 122);
							return;
						}
						if((pressedKeys&0x4020)!=0) {
							setMode(1);
						}
						return;
					}
					int unitPixelX;
					// Positions are 8.8 fixed point: >>8 gives pixels, and tiles are 32 by 16
					// pixels, so x 0x2100 gives 33 pixels and column 1.
					int unitTileX=((unitPixelX=cursorUnit.x)>>8)/32;
					int unitPixelY;
					int unitTileY=((unitPixelY=cursorUnit.y)>>8)/16;
					int targetPixelX;
					int targetTileX=((targetPixelX=baseUnit.x)>>8)/32;
					int targetPixelY;
					int targetTileY=((targetPixelY=baseUnit.y)>>8)/16;
					// The target must be one of the eight tiles around the unit, and the unit must
					// still have move points (stats[7] above actionCounter).
					if((targetTileX!=unitTileX||targetTileY!=unitTileY)&&((targetTileX-unitTileX>= 0?targetTileX-unitTileX:-(targetTileX-unitTileX))<=1)&&((targetTileY-unitTileY>= 0?targetTileY-unitTileY:-(targetTileY-unitTileY))<=1)&&cursorUnit.stats[7]>actionCounter)
					{
						if((pressedKeys&0x3fde)!=0&&cursorUnit.isLarge()&&(cursorUnit.isTileBlocked(targetTileX, targetTileY, false)||cursorUnit.isPointBlocked(baseUnit.x, baseUnit.y))||cursorUnit.locked) {
							return;
						}
						// try the straight and neighbouring steps when the diagonal one is blocked
						if(!canMoveTo(cursorUnit, unitTileX, unitTileY, targetTileX, targetTileY))
						{
							// The fallback order is vertical step, horizontal step, then sidesteps
							// chosen by held keys; for example, with (4,5) blocked from (3,4) but
							// (3,5) open, the target becomes (3,5).
							if(canMoveTo(cursorUnit, unitTileX, unitTileY, unitTileX, targetTileY)&&targetTileY!=unitTileY)
							{
								targetTileX=unitTileX;
							}
							else
							{
								if(canMoveTo(cursorUnit, unitTileX, unitTileY, targetTileX, unitTileY)&&targetTileX!=unitTileX)
								{
									targetTileY=unitTileY;
								}
								else
								{
									if((heldKeys&0x3454)!=0&&canMoveTo(cursorUnit, unitTileX, unitTileY, targetTileX, unitTileY-1))
									{
										targetTileY=unitTileY-1;
									}
									else
									{
										if((heldKeys&0x3950)!=0&&canMoveTo(cursorUnit, unitTileX, unitTileY, targetTileX, unitTileY+1))
										{
											targetTileY=unitTileY+1;
										}
										else
										{
											if((heldKeys&0x1d14)!=0&&canMoveTo(cursorUnit, unitTileX, unitTileY, unitTileX-1, targetTileY))
											{
												targetTileX=unitTileX-1;
											}
											else
											{
												if((heldKeys&0x2d44)!=0&&canMoveTo(cursorUnit, unitTileX, unitTileY, unitTileX+1, targetTileY)) {
													targetTileX=unitTileX+1;
												}
											}
										}
									}
								}
							}
						}
						if(canMoveTo(cursorUnit, unitTileX, unitTileY, targetTileX, targetTileY))
						{
							// hasMoved is set only before an attack, so it records a move made
							// earlier in the same turn.
							if(moveMarker >=0&&!attackedFlag) {
								hasMoved=true;
							}
							cursorUnit.setFlag(0x10000);
							// Queues the move with stats[12] as its last argument and sets
							// actionPending so no other command starts until the queue drains.
							enqueueScaledGroup(2, cursorUnit, targetTileX, targetTileY, 0, cursorUnit.stats[12]);
							setCameraPosition(targetTileX, targetTileY);
							actionPending=true;
						}
						else
						{
							// A blocked move leaves the camera on the unit's own tile.
							setCameraPosition(unitTileX, unitTileY);
						}
					}
					updateView(cursorUnit);
				}
				return;
			}
		}
		else
		{
			// Once control has ended or the unit is out, heatFull is cleared and tickGame drives
			// the turn; actionDone is the negation of tickGame's result.
			heatFull=false;
			updateTimer2();
			actionDone=!tickGame();
		}
    }

	private static void updateGame() {
		needsRedraw=false;
		if(lockCount>=0) {
			lockCount--;
		}
		if(cooldown>=0) {
			cooldown-=frameDelta;
		}

		// While a remote session is active, every screen except 11 only checks tryAction and skips
		// the rest of the tick.
		if (isOnline()&&soundPlayer.isRemoteActive()&&screenState!=11)
		{
			if((pressedKeys&0x10000)!=0||lockCount==0) {
				tryAction();
			}
			return;
		}
		else
		{
			if(pressedKeys!=0&&!isOnline())
			{
				// each byte of the constant, highest first, is the key bit expected at that step of the sequence
				if ((pressedKeys & 1 << (int) (77326780163L >> (5 - initStep - 1 << 3) & 0xFF)) != 0)
				{
					// Step 0 shifts by (5-0-1)<<3 = 32 and step 4 by 0, so the five matches read
					// the five low bytes from highest to lowest.
					initStep++;
					if(initStep>=5)
					{
						initStep=0;
						issueCommand();
					}
				}
				else {
					initStep=0;
				}
			}
		}

		Sprite sprite;
		// Drains the events queued on Sprite during the last tick: bit 4 places a sprite that
		// lacks flag 4, the three control bits are masked out before applyEvents and handled after
		// it, then each flag and the count are cleared so nothing is applied twice.
		for(int i = 0; i< Sprite.eventCount; i++)
		{
			if(!(sprite=Sprite.eventTargets[i]).hasFlags(4) && (Sprite.eventFlags[i]&4)!=0) {
				sprite.placeAt(sprite.x, sprite.y, sprite.kind==14? sprite.stats[19]: sprite.stats[5]);
			}
			sprite.applyEvents(Sprite.eventFlags[i]&~(0x400000|0x100000|0x200000));
			if (sprite.kind == 16 && ((sprite.stats[1] >= 12 && sprite.stats[1] <= 16) || sprite.stats[1] == 34))
			{
				// 4096 is 16 pixels in 8.8, one tile row, so the tile under the sprite and the one
				// above it both have their attribute set to 0.
				int tileA=tileIndexAt(sprite.x, sprite.y-4096);
				setTileAttribute(tileIndexAt(sprite.x, sprite.y), 0);
				setTileAttribute(tileA, 0);
			}

			if((Sprite.eventFlags[i]&0x400000)!=0) {
				sprite.remove();
			}
			if((Sprite.eventFlags[i]&0x800000)!=0) {
				sprite.animState=7;
			}
			// Bit 0x100000 chooses animState 1 for kind 16 with stats[1] of 8 or 0, and 2 for all
			// others, then clears the flag on the sprite's tile.
			if((Sprite.eventFlags[i]&0x100000)!=0)
			{
				if (sprite.kind == 16 && (sprite.stats[1] == 8 || sprite.stats[1] == 0))
				{
					sprite.animState=1;
				}
				else {
					sprite.animState=2;
				}
				clearFlag(tileIndexAt(sprite.x, sprite.y));
			}
			Sprite.eventFlags[i]=0;
		}
		Sprite.eventCount=0;

		// Input runs only on play screens 0 and 110 and comes before the state switch, so commands
		// made this tick are processed in the same tick.
		if(screenState==0||screenState==110) {
			updateInput();
		}
		if(particlesActive&&screenState!=1) {
			updateParticles();
		}
		switch(screenState)
		{
			case 110:
			{
				stepTurn();
			}
			// falls through to the normal play update
			case 0:
			{
				if(animating) {
					saveProgress();
				}
				else
				{
					if(isLoaded&&!allowMulti)
					{
						// After a load, the queued actions are replayed through updateUnits until
						// the queue is empty, then redrawFlags -1 makes the next centerView
						// rebuild the whole tile window.
						while(actionsDone!=actionsAllowed) {
							updateUnits();
						}
						savedLevel=currentFrame;
						allowMulti=true;
						redrawFlags=-1;
					}
					updateAll();
					updateTimers();
					computeTeamCounts();
					checkSyncNeeded();
					if(lastSavedLevel!=-1)
					{
						// lastSavedLevel is then reset to -1, so the stored state is applied only
						// once.
						screenState=lastSavedLevel;
						lastSavedLevel=-1;
					}
					if(delayFrames>0)
					{
						releaseEntry(delayFrames);
						delayFrames=0;
					}
				}
				break;
			}
			case 1:
			{
				updateHeatMeter();
				updatePage();
				break;
			}
			case 12:
			{
				// When slot 1 finishes, all four slots are cleared, and the null check makes the
				// loop skip the remaining slots.
				for(int i=0; i<4; i++) {
					if(enemies[i]!=null)
					{
						enemies[i].update();
						if(i==1&&enemies[1].isFinished()) {
							setState2(0);
							for(int j=0; j<4; j++) {
								enemies[j]=null;
							}
						}
					}
				}
				break;
			}
			case 11:
			{
				// Screen 11 returns at once, skipping camera scroll, notices and tryAction.
				handleCommand();
				return;
			}
			case 111:
			{
				resetState();
				break;
			}
		}
		updateCameraAndScroll();
		// A pending notice waits until the game is unpaused and lockCount has run past zero.
		if(needsNotice&&!paused2&&lockCount<0) {
			needsNotice=false;
			requestAction(getFrameOffset());
		}
		if(cacheDirty) {
			cacheDirty=false;
		}
		if((pressedKeys&0x10000)!=0||lockCount==0) {
			tryAction();
		}
	}

	private static void paintScreen()
	{
		// Resets the draw count for this frame before anything is drawn.
		Renderer.drawCount =0;
		if(screenState==1||screenState==111||screenState==110||screenState==0)
		{
			updateCamera2();
			// The play area starts 25 pixels down on a screen 176 wide; the map, entities and
			// particles are drawn inside this clip, and the narrower clip at clipX and clipY takes
			// over afterwards.
			screenGraphics.setClip(0, 25, 176, viewHeight);
			renderAll();
			tickEntities(16);
			if(particlesActive) {
				drawParticles();
			}
			if(bonusMode&&bonusTier==0) {
				drawBackground2();
			}
			screenGraphics.setClip(clipX, clipY, clipWidth, viewHeight);
			if(screenState!=1) {
				updateActorLinks();
			}
			if(actionDone&&!flagAI) {
				drawUnits();
			}
			else
			{
				if(mode==2||(baseUnit.flags&262144)!=0||actionsDone!=actionsAllowed)
				{
					drawUnits();
				}
				else
				{
					if(mode==1&&cursorUnit!=null)
					{
						drawUnits();
						if(canAct)
						{
							// The aim line has 6 dots, or 7 for large units, and two fewer in
							// bonus mode unless the unit stands on a tile with attribute 11.
							int dotCount=cursorUnit.isLarge()? 7: 6;
							if(bonusMode&&(bonusTier==0||backgroundState!=currentPlayer)&&getTileAttribute(tileIndexAt(cursorUnit.x, cursorUnit.y))!=11) {
								dotCount-=2;
							}
							// Dot positions stay in 8.8 fixed point, so the clip offsets are
							// shifted up by 8 and the values are shifted down again when drawn.
							int dotX=cursorUnit.getScreenX()+camera.x+(clipX<<8);
							int dotY=cursorUnit.getScreenY()+camera.y+(clipY<<8);
							int stepX=sin(angleToIndex(aimAngle))*12;
							// The vertical step is halved to match the 32 by 16 tile grid, so the
							// line is drawn on a flattened ground plane.
							int stepY=cos(angleToIndex(aimAngle))*12/2;
							for(int d=0; d<dotCount; d++) {
								// One dot is lit at a time and the lit dot moves along the line as
								// animFrame2 grows; for example, animFrame2 8 with 6 dots lights
								// dot 2.
								if((animFrame2-d)%dotCount==0)
								{
									paintLayer(54, 1, dotX>>8, dotY>>8, 0);
								}
								else {
									paintLayer(54, 0, dotX>>8, dotY>>8, 0);
								}
								dotX+=stepX;
								dotY+=stepY;
							}
							// The range ring has 36 dots, one every 10 degrees, with radius
							// stats[13+attackCooldown] and its vertical offset halved like the aim
							// line.
							int radius=cursorUnit.stats[13+attackCooldown];
							for(int angle=0; angle<360; angle+=10)
							{
								paintLayer(54, 0, toScreenX(cursorUnit.x)+(sin(angleToIndex(angle))*radius>>8), toScreenY(cursorUnit.y)+(cos(angleToIndex(angle))*radius>>8)/2, 0);
							}
						}
					}
					else
					{
						if(mode==0) {
							drawUnits();
						}
						if(mode==0||mode==4)
						{
							Sprite target=Sprite.selectedIndex >=0? activeEntities[Sprite.selectedIndex]: null;
							baseUnit.refresh();
							if(hasTarget&&target!=null&&(target.kind==14||target.kind==16&&target.stats[1]==7))
							{
								int labelX=toScreenX(baseUnit.x-baseUnit.offsetX);
								int labelY=toScreenY(baseUnit.y-baseUnit.offsetY)+Sprite.images[52].getHeight(0)+1;
								// The card is 86 pixels wide and 33 high; if it would pass the
								// right edge it moves to x 88, and if it would pass the bottom of
								// the 220-pixel screen it is drawn above the unit instead.
								if(labelX+86>=176) {
									labelX=88;
								}
								if(labelY+33+1>=220) {
									labelY=toScreenY(baseUnit.y-baseUnit.offsetY)-33-22-1;
								}
								drawUnitCard(labelX, labelY, activeEntities[Sprite.selectedIndex]);
							}
						}
					}
				}
			}
			if(screenState!=0&&screenState!=1) {
				updateSpritesByLayer();
			}
			// The text box is drawn only after messageDelay has gone negative, and it marks
			// regions 24576 of redrawFlags for redraw.
			if(cachedBitmap!=null&&messageDelay<0&&clipMode!=6)
			{
				redrawFlags |=24576;
				drawTextBox(cachedBitmap, 0, 176, 182, 20, Constants.defaultValue);
				messagePending=false;
			}
			drawPage();
			redrawFlags |=16;
			renderScene();
			if(clipMode!=6) {
				beginScene();
			}
		}
		else if(screenState==12)
		{
			// Screen 12 shows the enemy slots over a backdrop; animations 27, 28, 31 and 32 with
			// backdrop 1 use a flat white panel between y 40 and 180.
			if(backdrop==1&&(enemies[1].animId == 27||enemies[1].animId == 28||enemies[1].animId == 31||enemies[1].animId == 32))
			{
				screenGraphics.setColor(levelIds[13]);
				screenGraphics.fillRect(0, 0, 176, 220);
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(0, 40, 176, 140);
			}
			else
			{
				int topColor=0x4BB2FF;
				int bottomColor=0x84DDFF;
				screenGraphics.setColor(levelIds[13]);
				screenGraphics.fillRect(0, 0, 176, 40);
				screenGraphics.fillRect(0, 180, 176, 40);
				screenGraphics.setClip(0, 40, 176, 140);
				if(backdrop!=2&&backdrop!=1)
				{
					if(backdrop==0||backdrop==3)
					{
						// The sky gradient fills 101 pixels, and the 39-pixel ground strip
						// starting at y 141 closes the 140-pixel panel; groundStyle picks the
						// ground colours.
						fillGradientRect(0, 40, 176, 101, 0x4CB3FF, 0x9CF7FF, 5, 1);
						if(groundStyle==0)
						{
							topColor=0xF6D9AD;
							bottomColor=0xB38F69;
						}
						else if(groundStyle==2)
						{
							topColor=0xFFFFFF;
							bottomColor=0xD7E4F9;
						}
						else if(groundStyle==6)
						{
							topColor=0xF6D9AD;
							bottomColor=0xB38F69;
						}
						else if(groundStyle==4)
						{
							topColor=0xFCF3C1;
							bottomColor=0xF5DB9C;
						}
						fillGradientRect(0, 40+(180-40)-39, 176, 39, topColor, bottomColor, 5, 1);
					}
					else
					{
						screenGraphics.setColor(levelIds[14]);
						screenGraphics.fillRect(0, 40, 176, 140);
					}
				}
				else
				{
					if(backdrop==1&&enemies[1].animId < 25)
					{
						topColor=0x2D3C5F;
						bottomColor=0x3A5AA4;
					}
					fillGradientRect(0, 40, 176, 140, topColor, bottomColor, 5, 1);
				}
				for(int spriteSlot=0; spriteSlot<4; spriteSlot++) {
					if(enemies[spriteSlot]!=null) {
						// Every slot is drawn at 88,110, the centre of the 176 by 220 screen.
						enemies[spriteSlot].draw(88, 110);
					}
				}
			}
		}
		else if(screenState==11)
		{
			if(menuTimer2!=24&&menuTimer2!=22) {
				drawBackground();
			}
			beginScene();
			if(!needsRedraw&&menuTimer2==7) {
				updateFade();
			}
		}
		// Status text is drawn last in every state, on top of the rest.
		drawStatusText();
	}

	// Scrolls the tile cache by whole tiles, or rebuilds it when the jump is too large.
	private static void centerView(int newX, int newY)
    {
        // The window is 7 columns by 14 rows of tiles, with ring offsets ammo and exitCount, so a
        // scroll repaints only the columns or rows that come into view.
        boolean needReload;
        if(!(needReload=cameraDirty||redrawFlags==-1))
        {
            int dx;
            if((dx=newX-(lives*32))<0)
            {
                int shift;
                // Scrolling left rounds up: dx -40 gives (40+31)/32 = 2 columns; a shift of 7 or
                // more replaces the whole window, so a full reload is done instead.
                if((shift=((-dx)+32-1)/32)>=7)
                {
                    needReload=true;
                }
                else
                {
                    lives-=shift;
                    ammo-=shift;
                    if(ammo<0) {
                        ammo+=7;
                    }
                    paintTiles(lives, menuCount, shift, 14);
                }
            }
            else if(dx>48)
            {
                int shift;
                if((shift=((dx-1)/32))>=7)
                {
                    needReload=true;
                }
                else
                {
                    lives+=shift;
                    ammo+=shift;
                    if(ammo>=7) {
                        ammo-=7;
                    }
                    paintTiles(lives+7-shift, menuCount, shift, 14);
                }
            }
        }
        if(!needReload)
        {
            int dy;
            if((dy=newY-(menuCount*16))<0)
            {
                int shift;
                if((shift=((-dy)+16-1)/16)>=14)
                {
                    needReload=true;
                }
                else
                {
                    menuCount-=shift;
                    exitCount-=shift;
                    if(exitCount<0) {
                        exitCount+=14;
                    }
                    paintTiles(lives, menuCount, 7, shift);
                }
            }
            else if(dy>29) {
                int shift;
                if((shift=((dy-1)/16))>=14)
                {
                    needReload=true;
                }
                else
                {
                    menuCount+=shift;
                    exitCount+=shift;
                    if(exitCount>=14) {
                        exitCount-=14;
                    }
                    paintTiles(lives, menuCount+14-shift, 7, shift);
                }
            }
        }
        if(needReload)
        {
            // A reload refreshes the children of every entity, then rebuilds the window from
            // scratch with both ring offsets reset.
            for(int i=0; i<unitCount; i++) {
                updateChildren(entities[i]);
            }
            lives=newX/32;
            menuCount=newY/16;
            ammo=0;
            exitCount=0;
            // The window is held inside the map and the overflow is stored as the ring offset; for
            // example, columnCount 20 and newX 500 give column 15, so lives becomes 13 and ammo 2.
            if(lives>columnCount-7) {
                ammo=lives-(columnCount-7);
                lives=columnCount-7;
            }
            if(menuCount>mapHeight3-14) {
                exitCount=menuCount-(mapHeight3-14);
                menuCount=mapHeight3-14;
            }
            paintTiles(lives, menuCount, 7, 14);
        }
        cameraDirty=false;
        camTargetX=newX;
        camTargetY=newY;
    }

	/**
	 * Insertion sort in ascending sortKey order that keeps equal keys in their order; among two
	 * kind 14 sprites, a raised one is also moved after a non-raised one, unless the non-raised
	 * one is large and hasFlags(4160) holds.
	 */
	private static void sortEntities(Sprite[] entities, int count) {
		for(int i=1; i<count; i++) {
			int j=i-1;
			Sprite key=entities[i];
			for(; j>=0&&((sortKey(entities[j])>sortKey(key))||(entities[j].kind==14&&key.kind==14&&entities[j].isRaised()&&!key.isRaised()&&(!key.isLarge()||!key.hasFlags(4160)))); --j) {
                entities[j+1]=entities[j];
            }
			entities[j+1]=key;
		}
	}
}
