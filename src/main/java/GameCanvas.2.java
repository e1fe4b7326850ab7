/*
 * Runs the game's screen flow and map play from static state: it switches menu and play states,
 * draws unit bars over the map, keeps a fixed pool of 20 short-lived actors, tests whether a unit
 * may step onto a map tile, records per-unit-type progress, and supplies fixed-point math helpers.
 * All methods share the static fields, so each call depends on what earlier calls left behind;
 * setState, for example, reads the old gameState before replacing it. World positions carry 8
 * fractional bits (value >> 8 gives pixels), and the map is a grid of 16 by 8 pixel tiles indexed
 * as x + y * mapWidth.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements
Runnable, CommandListener
{

	private static int[][] layoutTable;
	private static int dirtyFlags;
	private static BitmapFont[] sprites;
	private static BitmapFont activeBank;
	private static BitmapFont auxTileSet;
	private static boolean started;
	private static String pendingPath;
	private static String appVersion;
	private static String statusText;
	static int difficulty2;
	private static boolean gameOver;
	private static boolean paused;
	private static long frameStart;
	private static long endTimeMs;
	private static Image backgroundImage;
	private static Exception lastError;
	private static int uiFlags;
	private static int gameState2;
	public static int currentLevel;
	public static int controlMode;
	private static boolean needsRedraw;
	public static int cursorSlot;
	private static int cursorTileX;
	private static int cursorTileY;
	private static long elapsedTime;
	private static int menuY;
	private static int msgIndex;
	private static int menuBottom;
	private static Sprite[] actorSlots;
	private static int[] slotFlags;
	private static int nextSlot;
	private static int[] slotUsed;
	static int[][] iconTable;
	private static int squadSize;
	private static boolean attacking;
	public static int comboCount;
	private static int bonusCount;
	public static int cursorY;
	private static boolean extraTurn;
	static boolean blocked;
	private static boolean hasActed;
	private static boolean initialized;
	static int bombCount;
	static int turnKills;
	private static byte[] rawHeader;
	private static int hudTimer;
	private static int unlockCount;
	private static byte[][] levelThresholds;
	private static int hintIndex;
	public static int playerCount;
	private static int[] frameBounds;
	private static byte[] sqrtTable;
	private static short[] frameIndices;
	private static byte[] levelBytes;
	public static byte[] frameMap;
	public static Sprite[] units;
	public static int unitCount2;
	public static Sprite selectedUnit;
	public static Sprite activeUnit;
	public static long elapsedMs;
	private static int[] enemyHealth;
	private static Sprite[] eventActors;
	private static int animCurrent;
	private static int animTarget;
	static int phase;
	private static int difficulty;
	private static int[] levelCounts;
	private static int[] defaultSides;
	private static int[] levelOffsets;
	static int chosenUnitType;
	private static Sprite backdrop;
	private static Sprite camera;
	private static boolean introDone;
	static boolean compact;
	static boolean autoPlay;
	private static boolean inLevel;
	private static int animSpeed;
	private static Sprite activeUnit2;
	static int cameraYOffset;
	public static int[] choiceIndex;
	public static int[] hiddenFlags;
	public static int[] colorPalette2;
	private static boolean dirty;
	private static boolean isNetworkGame;
	public static boolean isPlayerTurn;
	private static int goldAmount;
	private static int bannerTimer;
	private static int lastKeyState;
	private static int bannerY;
	private static int bannerColor;
	private static int bannerIconIndex;
	private static BitmapFont bannerText;
	/**
	 * One byte per map tile: bit 0x4 is the blocked flag read by isBlocked, and the high nibble is
	 * the zone that canPlace tests against a unit's side.
	 */
	static byte[] tileFlags;
	static int mapWidth;
	static int mapHeight;
	static int worldWidth;
	static int worldHeight;
	private static short[] resourceIds;
	private static int nextFlow;
	private static int pageIndex;
	private static int[] loadingProgress;
	private static int dirtyMask;
	/**
	 * cacheScreens, nextLinks and cellHeads form per-tile linked lists: cellHeads[tile] gives the
	 * first index, nextLinks[index] the next one, and -1 ends the list; canPlace walks them to
	 * find sprites on a tile.
	 */
	static Sprite[] cacheScreens;
	static short[] nextLinks;
	private static short[] cellHeads;
	private static boolean pendingExit;
	/**
	 * Per-unit-type progress bytes, interleaved with a stride of 2 so that each field sits at base
	 * + chosenUnitType; for example, the entry for level i is at 26 + 2 * i + chosenUnitType.
	 */
	static byte[] levelData;
	private static boolean mirrored;
	private static AudioClip[] soundClips;
	private static int inputStateB;
	private static byte[] packedBlob;
	private static short[] offsets;
	private static Graphics graphics = null;
	static int gameState;
	
	// Switches to a new game state and prepares the matching menu.
	private static void setState(int newState) {
        // Saved before gameState is replaced, so cases 24, 25, 33 and 34 can act on the state the
        // player came from.
        int oldState = gameState;
        
        int itemIndex = 0;
        
        gameState = newState;
        // Cleared on every switch, so no sub-state carries over from the previous state.
        gameState2 = -1;

        switch (newState) {
            case -1:
                stopSounds();
                // Saving happens only when an exit was requested; sounds are stopped first either
                // way.
                if (pendingExit != false) {
                    saveGame();
                }
                return;
                
            case 1:
                updateSoftKeys(22, 22);
                return;
                
            case 4:
                loadingProgress[1] = 0;
                inLevel = true;
                // All bits set so that every part of the screen is redrawn on entry to play.
                dirtyFlags = 0xFFFFFFFF;
                return;
                
            case 5:
                layoutMenu(6);
                dirtyMask = 63;
                return;
            case 6:
                stopSounds();
                dirtyMask = 63;
                
                // The two option values 139 and 140 are swapped so the item shows the setting
                // opposite to the current mirrored state, as in case 32.
                int textFlags = mirrored ? 140 : 139;
                int val = mirrored ? 139 : 140;
                replaceItemValue(1, textFlags, val);
                
                // Flag 2 is set on the item with value 500 only when difficulty is 2, and cleared
                // otherwise.
                setItemFlagByValue(1, 500, 2, difficulty == 2);
                
                dirtyFlags = 7;
                layoutMenu(1);
                return;
            case 7:
            	pageIndex = 0;
            	byte[] itemZeroData = getPackedEntry(422);
            	String itemZeroStr = new String(itemZeroData);
            	
            	// indexOf finds the placeholder text; -1 means it is absent and the entry is left
            	// unchanged.
            	itemIndex = itemZeroStr.indexOf(pendingPath);
            	Object item0 = null;
            	
				// Patch the version text into the packed entry where the placeholder is found
				if (itemIndex >= 0)
				{
					byte[] dst = packedBlob;
					int size = pendingPath.length();
					for (int i = 0; i < size && i < appVersion.length(); i++)
					{
						// Writes straight into packedBlob at the entry's offset, so later reads of
						// entry 422 see the change; at most the shorter of the two string lengths
						// is copied.
						dst[offsets[422] + itemIndex + i] = (byte)appVersion.charAt(i);
					}
				} 
                
                layoutMenu(18);
            	dirtyMask = 0x3F;
                return;                
            
            case 10:
                updateSoftKeys(22, 22);
                stopSounds();
                return;
                
            case 11:
                updateSoftKeys(22, 22);
                return;
            
            case 12:
            	layoutMenu(0);
            	dirtyMask = 0x3F;
            	return;
            case 13:
                setMenuItem(42, 14, 1);
                return;
            case 14:
                mirrored = true;
                // Re-enters setState, so gameState ends at 1, not 14, with mirrored already true.
                setState(1);
                return;
            
            case 17:
            	dirtyMask = 0x3F;
            	return;
            	
            case 23:
                return;
                
            case 24:
                // The chosen unit type's progress is wiped only on difficulty 1 when arriving from
                // state 5, then saved at once.
                if (difficulty==1 && oldState == 5) {
                    levelCounts[chosenUnitType] = 1;
                    levelData[8+chosenUnitType] = 0;
                    levelData[10+chosenUnitType] = 0;
                    levelData[12+chosenUnitType] = 0;
                    levelData[14+chosenUnitType] = 0;
                    levelData[16+chosenUnitType] = 0;
                    levelData[18+chosenUnitType] = 0;
                    levelData[20+chosenUnitType] = 0;
                    levelData[22+chosenUnitType] = 0;
                    levelData[24+chosenUnitType] = 0;
                   
                    // Clears the 16 per-level entries (visited bit and tier) for this unit type.
                    for (int i=0; i<16; i++) {
                          levelData[26+(i<<1)+chosenUnitType] = 0;
                    }
                    for (int i=0; i<defaultSides[chosenUnitType]; i++) {
                          // Four-byte records start at 142, one per side, at index
                          // levelOffsets[type] + i.
                          writeInt(levelData, 142+((i+levelOffsets[chosenUnitType])<<2), 0x00000000);
                    }
                    if (chosenUnitType == 0) {
                    rawHeader[6] = 0;
                    rawHeader[5] = 0;
                    rawHeader[1] = 0;
                    } else if (chosenUnitType == 1) {
                        rawHeader[0] = 0;
                        rawHeader[7] = 0;
                        rawHeader[4] = 0;
                        rawHeader[8] = 0;
                    } else if (chosenUnitType == 2) {
                        rawHeader[9] = 0;
                        rawHeader[11] = 0;
                        rawHeader[10] = 0;
                        rawHeader[8] = 0;
                    }
                    goldAmount = 0;
                    saveGame();
                }
                
                // Each item is given value 184 + levelOffsets[type] + i and locked when i is not
                // below the unlocked count; with levelCounts 3, items 0 to 2 are open and 3 onward
                // get flag 1.
                for (int i=0; i<getItemCount(5); i++) {
                    setItemValue(5, i, 184+levelOffsets[chosenUnitType]+i);
                    setItemFlag(5, i, 1, i>(levelCounts[chosenUnitType]-1));
                }
                
                // The loop keeps overwriting, so loadingProgress[5] ends at the last unlocked
                // item; if none is unlocked it keeps its old value.
                for (int i=0; i<getItemCount(5); i++) {
                    if (!hasItemFlag(5, i, 1)) {
                    	loadingProgress[5] = i;
                    }
                }
                layoutMenu(5);
            	dirtyMask = 0x3F;
                return;
                
            case 25:
                // The cursor is reset only when arriving from state 33; other routes keep the
                // previous position.
                if (oldState == 33) {
                	loadingProgress[4] = 0;
                }
                layoutMenu(4);
            	dirtyMask = 0x3F;
            	return;
                
            case 27:
                return;
                
            case 28:
                return;
                
            case 29:
                // gameState is 4 after this call; introDone is set only after the state-4 setup
                // has run.
                setState(4);
                introDone = true;
                return;
                
            case 30:
            	resetGameData(true);
            	layoutMenu(9);
            	dirtyMask = 0x3F;
            	return;
                
            case 31:
            	// Set first unit
            	Sprite u = units[0];
                u.setTeam(1);
                int[] attrs = u.attrs;
                Sprite child = u.getChild(0);
                child.attrs[36] = 3;
                attrs[36] = 3;
                // Screen coordinates are turned into camera-relative fixed-point positions before
                // refresh.
                u.posX = toCameraX(14);
                u.posY = toCameraY(126);
                u.refresh();
                
                // Set last unit
                u = units[unitCount2 - 1];
                u.setTeam(1);
                attrs = u.attrs;
                child = u.getChild(0);
                child.attrs[36] = 5;
                attrs[36] = 5;
                u.posX = toCameraX(114);
                u.posY = toCameraY(126);
                u.refresh();
                
                units[0].resetAnim();
                unlinkUnit(units[0]);
                u.resetAnim();
                unlinkUnit(u);
                return;


            case 32:
            	loadingProgress[2] = 0;
            	dirtyMask = 0x3F;
            	
            	replaceItemValue(2, mirrored ? 140 : 139, mirrored ? 139 : 140);
            	replaceItemValue(2, difficulty2 == 0 ? 147 : 146, difficulty2 == 0 ? 146 : 147);
                layoutMenu(2);
                return;
                
            case 33:
                if (oldState == 12) {
                	loadingProgress[3] = 0;
                }
                // Item 214 gets flag 2 only when the first two unit types both have exactly one
                // unlocked level.
                setItemFlagByValue(3, 214, 2, levelCounts[0]==1 && levelCounts[1]==1);
                layoutMenu(3);
            	dirtyMask = 0x3F;
             	return;
             	
            case 34:
            	// Remembers the calling state so this page can return to it.
            	nextFlow = oldState;
            	pageIndex = 0;
            	dirtyMask = 0x3F;
            	layoutMenu(12);
            	return;
            	
            case 35:
            	layoutMenu(7);
            	dirtyMask = 0x3F;
            	dirtyFlags = 0xFFFFFFFF;
                return;
                
            case 36:
                layoutMenu(8);
            	dirtyMask = 0x3F;
                return;
                
            case 37:
            	difficulty2 = 0;
            	setMenuItem(43, 16, 11);
            	loadingProgress[6] = 0;
            	return;
            	
            case 38:
            	setMenuItem(43, 16, 11);
            	loadingProgress[6] = 0;
                return;
                
            case 39:
                layoutMenu(10);
            	dirtyMask = 0x3F;
                return;
                
            case 40:
                layoutMenu(11);
            	dirtyMask = 0x3F;
                return;

        }
    }
	
	private static void drawUnitBars(Sprite unit) {
        // Skips null or inactive units and any unit whose position falls outside the world, which
        // is given in pixels and so is shifted into fixed point for the test.
        if (unit == null || 
            unit.isActive() == false || 
            unit.posX < 0 || 
            unit.posY < 0 || 
            unit.posX > (worldWidth << 8) || 
            unit.posY > (worldHeight << 8))
        {
        	return;
        }
        
        // Screen position is the unit position plus the camera offset, turned to pixels, with the
        // vertical HUD offset added.
        int x = (unit.posX + camera.posX) >> 8;
        int y = ((unit.posY + camera.posY) >> 8) + cameraYOffset;
        if (unit.hasBar != false) {
            int ux = unit.posX >> 8;
            int barX = x + 32;
            // Keep the side bar inside the world
            if (ux + 32 + 25 >= worldWidth) {
            	x -= ux + 32 - worldWidth;
            	barX = x - 32;
            } else if (ux - 32 - 25 < 0) {
            	x += 32 - ux - 5;
            	barX = x + 32;
            }
            int top = (unit.posY >> 8) - 25 - 12;
            if (top < 0) {
            	// Here top is negative, so y moves down by the amount the bar would have risen
            	// above row 0.
            	y += top >= 0 ? top : -top;
            }
            playAnimation(52, 12, barX, y - 23, 0);
            // Power is scaled to a 32-pixel bar, with a minimum of 1 pixel so it never disappears;
            // fillRect grows it upward from the bar's bottom.
            int power = (unit.type.attrs[11] << 5) / unit.type.maxValue();
            if (power <= 0) {
            	power = 1;
            }
            graphics.setColor(65280);
            graphics.fillRect(barX, y - 23 + 32 - power, 3, power);
        }
        if(unit.overlay != null) {
	        unit.overlay.setFrame(2+choiceIndex[unit.attrs[3]]);
	        unit.overlay.setPosition(x - 9, y - 18);
        } else {
	        playAnimation(52, 3+choiceIndex[unit.attrs[3]], x - 9, y - 18, 0);
        }
        
        int life;
        if (unit.attrs[34] > 0) {
        	// While attrs[34] is positive, life is stepped from attrs[8] toward attrs[33] over 15
        	// steps; with 10, 40 and 5 it gives 10 + 30 * 5 / 15 = 20.
        	life = unit.attrs[8] + (unit.attrs[33] - unit.attrs[8]) * unit.attrs[34] / 15;
        } else {
        	life = unit.attrs[33];
        }
        // Life is scaled to a 24-pixel fill inside the 25-pixel outline, with a minimum of 1
        // pixel.
        int lifeWidth = life * 24 / unit.maxValue();
        if (lifeWidth <= 0) {
        	lifeWidth = 1;
        }
        graphics.setColor(0xD8D5D4);
        graphics.drawRect(x - 9, y - 23, 25, 4);
        graphics.setColor(colorPalette2[unit.attrs[3]] == 1 ? 0x3084D8 : 0xFF0000);
        graphics.fillRect(x - 8, y - 22, lifeWidth, 3);
        // Units whose side has a hidden flag show only the life bar.
        if (hiddenFlags[unit.attrs[3]] != 0) {
        	return;
        }
        graphics.setColor(0xD8D5D4);
        graphics.drawRect(x - 9, y - 17, (unit.attrs[7] << 1) + 1, 4);
        // The lighter fill is used only for the selected unit in a network game during phase 0,
        // while an event of kind 2 or 3 for that unit is still pending and UI flag 2 is clear.
        if (isNetworkGame != false && phase == 0 && unit == selectedUnit && animCurrent != animTarget && (enemyHealth[animTarget] == 3 || enemyHealth[animTarget] == 2) && eventActors[animTarget] == selectedUnit && (uiFlags & 2) == 0) {
        	graphics.setColor(0xDDFFDD);
        } else {
        	graphics.setColor(0xEF31);
        }
        graphics.fillRect(x - 8, y - 16, unit.currentValue() << 1, 3);
    }
	private static void drawUnits()
    {
		// During the player's turn the selected unit's bars are drawn first, except in control
		// mode 1 on levels 235 to 305.
		if (isPlayerTurn && (controlMode != 1 || controlMode == 1 && (currentLevel < 235 || currentLevel > 305))) {
			drawUnitBars(selectedUnit);
		}
		
        for (int i = 0; i < unitCount2; i++)
        {
        	// The selected unit is skipped in the player's turn because it was drawn above; other
        	// units are drawn if they are on another side in the player's turn, have a side bar,
        	// or have attrs[9] equal to 1.
        	if ((units[i] != selectedUnit || !isPlayerTurn)
        	&& (isPlayerTurn && selectedUnit.attrs[3] != units[i].attrs[3] || units[i].hasBar || units[i].attrs[9] == 1)) {
                drawUnitBars(units[i]);
        	}
        }
    }
	
	private static void setCursor(int value, int y) {
        // Tiles are 16 by 8 pixels, so the tile indices are scaled to the backdrop's pixel corner.
        backdrop.posX = value << 4;
        backdrop.posY = y << 3;
        cursorTileX = value;
        cursorTileY = y;
    }
	
	private static void clearImageCache() {
	    // Frees sprite slots 11 to 130 and slot 3, and nulls them so later code can see they are
	    // empty.
	    for (int i = 11; i < 131; i += 1) {
	           if (sprites[i] != null) {
	               sprites[i].dispose();
	               sprites[i] = null;
	           }
	       }
	       if (sprites[3] != null) {
	           sprites[3].dispose();
	           sprites[3] = null;
	       }
	}

	private static void clearIconCache() {
		for (int i = 147; i < 154; i += 1) {
	           if (sprites[i] != null) {
	               sprites[i].dispose();
	               sprites[i] = null;
	           }
	       }
	}
	
	private static void loadBank(int bank) {
		// bannerText may still point at the old sprites[0], so it is cleared before that slot is
		// replaced.
		bannerText = null;
		
		sprites[0] = new BitmapFont();
		// One new font object fills slot 0 and is shared as both auxTileSet and activeBank.
		auxTileSet = sprites[0];
		activeBank = sprites[0];
		
		auxTileSet.load(readBytes(0), 0, bank, 1);
		auxTileSet.widths = readBytes(3);
	}
	
	private static void drawProgress(int count, int max) {
        graphics.setColor(-1);
        graphics.drawRect(13, 105, 102, 10);
        int w;
        // The inner bar is 101 pixels wide; 3 of 4 gives 75, and results past 101 are capped. max
        // must be nonzero.
        if ((w = 101 * count / max) > 101) {
            w = 101;
        }
        fillGradient(14, 106, w, 9, 106, 115, 16734761, 12517376);
	}
	private static void setMenuPosition(int posData)
    {
        setScreenState(1); 
        msgIndex = posData;
        dirtyFlags |= 0x80;

        // With menuY at 102, menuBottom is 38 and animSpeed is 90.
        menuY = 0x66;
        menuBottom = 140 - menuY;
        animSpeed = menuY - 12;
    }
	private static void resetSelection()
	{
		// Screen state and animation speed are reset only if one of the three input bits was set;
		// msgIndex is cleared either way.
		if ((inputStateB & 0x814020) != 0) {
			inputStateB &= ~0x814020;

			setScreenState(0);
	        animSpeed = 128;
		}

        msgIndex = -1;
    }
	private static void drawGradientBar(int x, int y, int width, int height, int color1, int color2, int offsetY, int offsetX) {
        int r1 = (color1 >> 16);
        int g1 = ((color1 >> 8) & 0xFF);
        int b1 = (color1 & 0xFF);
        int r2 = (color2 >> 16);
        int g2 = ((color2 >> 8) & 0xFF);
        int b2 = (color2 & 0xFF);
        // Width is clipped to end at pixel column 128.
        if (x + width > 128) {
            width = 128 - x;
        }
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        // offsetY doubles after each band, so the step grows; starting at 1, it draws a 1-row band
        // at row 2 and a 2-row band at row 3, then row 8 ends the loop.
        for (int row = 2; row < 5; row += offsetY) {
            int i = row - 2;
            graphics.setColor(r1 + dr * i / 3, g1 + dg * i / 3, b1 + db * i / 3);
            graphics.fillRect(x, row - (offsetY - 1), width, offsetY);
            offsetY <<= 1;
        }
    }
	private static boolean isBlocked(int id) {
        boolean b = false;
        if ((tileFlags[id] & 0x4) != 0) {
            b = true;
        }
        return b;
    }
	final static void clearBlockedFlag(int id) {
        tileFlags[id] = (byte)(tileFlags[id] & ~0x4);
    }
	/**
	 * Allows the move only when the tile is inside the map, at least one of the two flag nibbles
	 * is passable (or both equal 4), no blocking sprite is on the tile, and the tile's zone
	 * permits the unit's side.
	 */
	static boolean canPlace(Sprite unit, int fromX, int fromY,
			int x, int y) {
		int index = 0;
		if (x < 0
				|| (isPlayerTurn != false && compact != false && y < 2)) {
			boolean placeable = false;
			return placeable;
		}
		if (x < mapWidth) {
			if (y >= 0) {
				if (y < mapHeight) {
					index = x + y * mapWidth;
					byte fromTile = getFlagNibble(fromX + y * mapWidth);
					byte toTile = getFlagNibble(x + fromY * mapWidth);
					if (frameMap[fromTile] >= 0
							|| frameMap[toTile] >= 0
							|| (fromTile == 4 && toTile == 4)) {
						// Walk the sprites linked to this cell
						for (short link = cellHeads[index]; link != -1; link = nextLinks[link]) {
							Sprite other = cacheScreens[link];
							// Only kind-14 sprites other than the mover can block, unless they
							// carry flag 4096 or the mover can push them aside.
							if (other.kind == 14 && other != unit
									&& (!other.hasFlag(4) || other.isPusher() && unit.isPushable())
									&& !other.hasFlag(4096)
									&& (!unit.isPusher() || !other.isPushable() || !unit.canPush(other))) {
								return false;
							}
						}
						// The high nibble gives the zone: 1 bars units with a negative side and 2
						// bars the others.
						int zone = ((tileFlags[index] & 255) >> 4);
						if ((unit.side() < 0 && zone == 1)
								|| (unit.side() >= 0 && zone == 2)) {
							return false;
						}
						if (frameMap[zone] > 0) {
							return true;
						}
						boolean placeable = false;
						return placeable;
					}
					boolean placeable = false;
					return placeable;
				}
				boolean placeable = false;
				return placeable;
			}
			boolean placeable = false;
			return placeable;
		}
		boolean placeable = false;
		return placeable;
	}
	/**
	 * Converts a fixed-point position to a tile index clamped to the map; for example, x = 35
	 * pixels and y = 20 pixels give column 2 and row 2, so index 2 + 2 * mapWidth.
	 */
	static int tileIndex(int x, int y) {
		x = x >> 8;
		y = y >> 8;
		x = x / 16;
		y = y / 8;
		if (x < 0) {
			x = 0;
		}
		if (x >= mapWidth) {
			x = mapWidth - 1;
		}
		if (y < 0) {
			y = 0;
		}
		if (y >= mapHeight) {
			y = mapHeight - 1;
		}
		return x + y * mapWidth;
	}
	final static int tileColumn(int x) {
		x = x >> 8;
		return x / 16;
	}
	final static int tileRow(int y) {
		y = y >> 8;
		return y / 8;
	}
	private static void initActorSlots() {
        // Actors live in 20 fixed slots; slotFlags holds each slot's update rules.
        actorSlots = new Sprite[20];
        slotFlags = new int[20];
        // Starting at -1 makes slot 0 the first one reused once all slots are full.
        nextSlot = -1;
    }
	private static void releaseSlot(int slot) {
        // activeUnit2 is dropped along with the slot so it cannot refer to a released actor.
        if (activeUnit2 == actorSlots[slot]) {
            activeUnit2 = null;
        }
        actorSlots[slot] = null;
    }
	public final static void removeActor(Sprite actor) {
        for (int i = 0; i < 20; i++) {
            if (actorSlots[i] == actor) {
                releaseSlot(i);
                return;
            }
        }
    }

	public final static Sprite addActor(int id, int spriteKind, int x, int y, int flags) {
        // Takes the first empty slot; when all 20 are full, it overwrites slots in round-robin
        // order through nextSlot.
        Sprite spr = new Sprite(0, null, id, 0, 0, 3333);
        int slot = -1;
        for (int i = 0; i < 20; i++) {
            if (actorSlots[i] == null) {
                slot = i;
                break;
            }
        }
        // No free slot: reuse the slots in turn
        if (slot == -1) {
            nextSlot++;
            if (nextSlot >= 20) {
                nextSlot = 0;
            }
            slot = nextSlot;
        }
        spr.setSpriteKind(spriteKind);
        actorSlots[slot] = spr;
        slotFlags[slot] = flags;
        spr.posX = x;
        spr.posY = y;
        spr.state = 7;
        return spr;
    }
	private static void updateActors() {
        for (int i = 0; i < 20; i++) {
            if (actorSlots[i] != null) {
                // Flag 4 releases the actor once it has expired; flag 2 ticks it every update.
                if ((slotFlags[i] & 4) != 0) {
                    if (actorSlots[i].isExpired()) {
                        releaseSlot(i);
                        continue;
                    }
                }
                if ((slotFlags[i] & 2) != 0) {
                    actorSlots[i].tick();
                }
            }
        }
    }
	private static void tickActors(int ft) {
        for (int i = 0; i < 20; i++) {
            // Both flag bits 1 and 16 must be set (mask 17) for the actor to flash.
            if (actorSlots[i] != null && (slotFlags[i] & 17) == 17) {
                actorSlots[i].flash();
            }
        }
    }
	private static int countUsedSlots(int count) {
        // Subtracts one for every -1 entry among the first count slots.
        for (int i = count - 1; i >= 0; i--) {
            if (slotUsed[i] == -1) {
                 count--;
            }
        }
        return count;
    }
	static void removeStackEntry(int indx) {
        if (squadSize < 1) {
        	squadSize--;
        } else {
        	  // Moves the last entry into the removed position and shrinks squadSize, so removal
        	  // is O(1) and entry order is not kept.
        	  iconTable[indx] = iconTable[squadSize-- - 1];
        }
    }
	private static void endTurn() {
        initialized = false;
        hasActed = false;
        attacking = false;
        if (!compact) {
        	// Outside compact mode, keeps the best bomb count per unit type in its progress byte
        	// before the counters are reset.
        	if (bombCount > levelData[12 + chosenUnitType]) {
        		levelData[12 + chosenUnitType] = (byte)bombCount;
        	}
        }
        bombCount = 0;
        turnKills = 0;
    }

	static void registerHit(int base, int isKill) {
        if (base <= 0) {
            return;             
        }
        // A kill is counted only when isKill is 1, autoPlay is off and nothing has been counted
        // yet this turn; any non-kill hit with a positive base is counted.
        if (isKill != 0 && (autoPlay || hasActed || isKill != 1)) {
            return;
        }
        hasActed = true;
        if (isPlayerTurn != false) {
        	comboCount++;
            // The player earns an extra turn only if no opponent hit has been counted yet.
            if (bonusCount == 0) {
                extraTurn = true;
            }
        } else {
        	bonusCount++;
        }
    }
	
	private static void checkObstacle(int r, int j) {
        // r is the percent chance and j the text id; on success initialized becomes true until
        // endTurn clears it.
        if (startMove(r, j, 0, 1, 1, 20)) {
            initialized = true;
        }
    }
	private static void markVisited(int levelIdx, boolean flag) {
        if (flag == false) {
            return;
        }
        // Bit 0 of the level entry marks it as visited; hudTimer grows only the first time.
        if ((levelData[26 + (levelIdx << 1) + chosenUnitType] & 0x1) == 0) {
             hudTimer++;
        }
        levelData[26 + (levelIdx << 1) + chosenUnitType] = (byte)(levelData[26 + (levelIdx << 1) + chosenUnitType] | 0x1);
    }
	private static void updateLevelTier(int uIndx, int power) {
        int id = 0;
        // Three thresholds per level give tiers 0 to 3; with 10, 20 and 30, power 25 gives tier 2.
        if (power < levelThresholds[uIndx][0]) {
             id = 0;
        } else if (power < levelThresholds[uIndx][1]) {
             id = 1;
        } else if (power < levelThresholds[uIndx][2]) {
             id = 2;
        } else {
             id = 3;
        }
        // The stored tier sits above bit 1 and is only ever raised; tier 2 is saved as 9, which
        // also sets the visited bit.
        if (id > levelData[26 + (uIndx << 1) + chosenUnitType] >> 2) {
            hudTimer++;
            levelData[26 + (uIndx << 1) + chosenUnitType] = (byte)(id << 2 | 0x1);
        }
    }
	private static void markUnlocked(int uIndx) {
        // The low two bits mark the entry as unlocked; unlockCount grows only the first time.
        if ((rawHeader[uIndx] & 0x3) == 0) {
            unlockCount++;
        }
        rawHeader[uIndx] = (byte)(rawHeader[uIndx] | 0x3);
    }
	// Starts the banner for the given text with the given percent chance
	private static boolean startMove(int chance, int textId, int x, int y, int anchor, int position) {
        // A chance of 100 always passes; otherwise the move fails when the random value drawn by
        // nextRandom(0, 100) is above chance.
        if (chance != 100 && nextRandom(0, 100) > chance) {
            return false;
        }
        lastKeyState = textId;
        bannerTimer = 3000;
        getPackedEntry(textId);
        bannerIconIndex = 1;
        bannerText = sprites[0];
        bannerColor = 1;
        bannerY = position;
        // Picks the first resource matching textId; if none matches, hintIndex keeps its old
        // value.
        for (int i = 0; i < resourceIds.length; i++) {
            if (resourceIds[i] == textId) {
                hintIndex = i;
                break;
            }
        }
        return true;
    }
	final static int directionOf(int x, int y) {
        // Vertical pixel distance is doubled before direction() is called.
        return direction(x >> 8, y >> 8 << 1);
    }
	public static int approxDistance(int x1, int y1, int x2, int y2) {
        // The differences are turned to pixels before squaring to keep the sum small; any
        // exception from the lookup gives 0.
        int dx = x1 - x2;
        dx = dx >> 8;
        int dy = y1 - y2;
        dy = dy >> 8;
        try {
            return approxSqrt(dx * dx + dy * dy);
        } catch (Throwable t) {
            return 0;
        }
    }
	public final static int scaledValue(int a, int limit) {
		return nextRandom(0, limit);
    }
	// Integer square root through a lookup table, scaled by the magnitude of n
	private static int approxSqrt(int n) {
        // Each branch shifts n right by an even amount so the table index stays within 0 to 255,
        // then shifts the table value by a matching amount; n = 5000 reads index 78 and halves the
        // result, and negative input returns 0.
        if (n >= 65536) {
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        return (sqrtTable[n >> 24] & 255) << 8;
                    } else {
                        return (sqrtTable[n >> 22] & 255) << 7;
                    }
                } else if (n >= 67108864) {
                    return (sqrtTable[n >> 20] & 255) << 6;
                } else {
                    return (sqrtTable[n >> 18] & 255) << 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    return (sqrtTable[n >> 16] & 255) << 4;
                } else {
                    return (sqrtTable[n >> 14] & 255) << 3;
                }
            } else if (n >= 262144) {
                return (sqrtTable[n >> 12] & 255) << 2;
            } else {
                return (sqrtTable[n >> 10] & 255) << 1;
            }
        } else if (n >= 256) {
            if (n >= 4096) {
                if (n >= 16384) {
                    return sqrtTable[n >> 8] & 255;
                } else {
                    return (sqrtTable[n >> 6] & 255) >> 1;
                }
            } else if (n >= 1024) {
                return (sqrtTable[n >> 4] & 255) >> 2;
            } else {
                return (sqrtTable[n >> 2] & 255) >> 3;
            }
        } else if (n >= 0) {
            return (sqrtTable[n] & 255) >> 4;
        } else {
            return 0;
        }
    }
}
