/*
 * Draws the in-game screen each frame. The tile background lives in a 144x136 image used as a
 * wrapping ring of 9 columns by 17 rows of 16x8 tiles. paintGame compares the camera scroll with
 * the buffered window held in offsetX and offsetY. It then either draws only the newly exposed
 * strips through drawTileRegion or rebuilds the whole window, and blits the ring to the screen in
 * four pieces. After the background it paints bullets, the selected unit, actors, overlays, aiming
 * dots, info box, message bar, countdown, banners, side bars and soft keys. dirtyFlags bits choose
 * which HUD parts repaint. drawTileRegion sends BitmapFont and Sprite output to mainGraphics for
 * the buffer, then restores the screen graphics.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  // Colour pairs used for the side energy bars
  private static int[][] tileMap;
  private static int dirtyFlags;
  private static BitmapFont[] sprites;
  private static BitmapFont activeBank;
  private static BitmapFont auxTileSet;
  private static String statusText;
  private static boolean initialized;
  private static long startTime;
  private static long lastFrameTime;
  private static Image backBuffer;
  private static Graphics mainGraphics;
  private static Graphics screen;
  private static int frameCounter;
  public static int currentLevel;
  public static int controlMode;
  private static boolean showUnitInfo;
  public static int cursorSlot;
  private static Sprite cursor2;
  private static Sprite[] blocks;
  private static long frameStart;
  private static Sprite highlightSprite;
  private static int menuY;
  private static int msgIndex;
  private static int menuBottom;
  private static byte[] dataBytes;
  private static Sprite[] actorSlots;
  private static int[] indexTable;
  private static int[] valueTable;
  static int[][] iconTable;
  public static int playerChoice;
  private static boolean running;
  static int keyState;
  static int menuIndex;
  private static byte[][] levelData;
  private static int hintIndex;
  private static byte[] tileFlags;
  private static short[] shortData;
  public static Sprite[] units;
  public static int unitCount2;
  public static Sprite selectedUnit;
  public static int playerScore;
  public static int enemyScore;
  public static long totalTime;
  private static int animCurrent;
  private static int animTarget;
  static int phase;
  private static int difficulty;
  private static boolean[] completedFlags;
  static int chosenUnitType;
  private static Sprite backdrop;
  private static Sprite camera;
  private static boolean introDone;
  private static boolean autoAim;
  private static int offsetX;
  private static int offsetY;
  private static int viewOffsetX;
  private static int viewHeight;
  private static boolean needsRedraw;
  private static int animSpeed;
  private static int readyThreshold;
  static int animSpeed2;
  private static int clipWidth;
  private static int clipHeight;
  private static Sprite[] bullets;
  private static int bulletCount;
  public static int[] choiceIndex;
  private static int[] sidePoints;
  public static int[] colorPalette2;
  public static int activeSlot;
  public static boolean paused;
  private static long elapsedFrames;
  private static int lastSecondsLeft;
  public static boolean autoMode;
  public static boolean isPlayerTurn;
  private static Sprite aiController;
  private static boolean isFloating;
  private static int floatTimer;
  private static int floatX;
  static int floatY;
  private static int bannerTimer;
  private static int bannerY;
  private static int bannerColor;
  private static int bannerIconIndex;
  private static BitmapFont bannerText;
  private static int cursorX;
  private static byte[] tileData;
  static int mapWidth;
  static int mapHeight;
  private static boolean altPalette;
  private static boolean backgroundDrawn;
  private static boolean newBest;
  private static int currentCommand;
  private static Command menuCommand;
  static Sprite[] cacheScreens;
  static short[] nextLinks;
  private static short[] cellHeads;
  private static Sprite[] levelScreens;
  private static int spriteCount;
  private static int actorCounter;
  static int cooldownLimit;
  static Sprite[] allUnits2;
  private static AudioClip[] soundClips;
  private static Graphics graphics = null;
  static int gameState;

  /**
   * Stores the new phase. State 0 sets every dirtyFlags bit so every HUD part repaints, and
   * paintGame rebuilds the whole tile window because it checks for dirtyFlags == -1. State 11
   * plays sound 13 or 14 according to altPalette, the same switch case 11 of paintGame uses to
   * pick its text and colours.
   */
  private static void setScreenState(int newState)
  {
    if (newState == 0)
    {
      dirtyFlags = -1;
    }
    if (newState == 11)
    {
      playSound(altPalette ? 13 : 14);
    }
    phase = newState;
  }

  /**
   * Places a sprite on screen from its world position minus its reference offset, so the reference
   * point lands on the world coordinate.
   */
  private static void positionSprite(Sprite paramSprite)
  {
    paramSprite.setPosition(toScreenX(paramSprite.posX - paramSprite.refX), toScreenY(paramSprite.posY - paramSprite.refY));
  }

  /**
   * Draws one frame for the current phase. Phases 0, 1, 110 and 111 draw the level and HUD, 11
   * draws a result panel, and 12 draws nothing.
   */
  private static void paintGame()
  {
    BitmapFont.fontFlags = 0;
    switch (phase)
    {
    case 0:
    case 1:
    case 110:
    case 111:
    {
      try
      {
        // Camera coordinates carry eight fraction bits. Clearing them snaps to whole pixels so the
        // tile buffer and sprites agree: posX 0x1234 becomes 0x1200, giving scrollX -18.
        camera.posX &= ~0xff;
        camera.posY &= ~0xff;
        int scrollX = -(camera.posX >> 8);
        int scrollY = -(camera.posY >> 8);
        int targetY = scrollY;
        int targetX = scrollX;
        // The tile buffer is a 9x17 ring; scroll it by whole tiles, or redraw it all when the jump is too large
        int fullRedraw = !needsRedraw && dirtyFlags != -1 ? 0 : 1;
        if (fullRedraw == 0)
        {
          // Pixel gap between the wanted left edge and the buffered left column. A negative gap
          // means the view moved left, and ceil(-delta/16) new columns are needed: delta -20 gives
          // step 2.
          int delta = targetX - (offsetX << 4);
          if (delta < 0)
          {
            int step = (-delta + 15) / 16;
            if (step >= 9)
            {
              fullRedraw = 1;
            }
            else
            {
              // offsetX and the ring start must move before drawTileRegion, because that method
              // clips to the window starting at offsetX and places the strip using viewOffsetX.
              offsetX -= step;
              viewOffsetX -= step;
              if (viewOffsetX < 0)
                viewOffsetX += 9;
              drawTileRegion(offsetX, offsetY, step, 17);
            }
          }
          else if (delta > 16)
          {
            // The buffer is one 16-pixel tile wider than the 128-pixel view, so a gap of 0 to 16
            // needs no new column. delta 33 gives step 2, and the two columns entering on the
            // right are drawn.
            int step = (delta - 1) / 16;
            if (step >= 9)
            {
              fullRedraw = 1;
            }
            else
            {
              offsetX += step;
              viewOffsetX += step;
              if (viewOffsetX >= 9)
                viewOffsetX -= 9;
              drawTileRegion(offsetX + 9 - step, offsetY, step, 17);
            }
          }
        }
        if (fullRedraw == 0)
        {
          // Same stepping for rows: 8 pixels per row, 17 rows in the ring, with 8 pixels of slack
          // before a new row is needed.
          int delta = targetY - (offsetY << 3);
          if (delta < 0)
          {
            int step = (-delta + 7) / 8;
            if (step >= 17)
            {
              fullRedraw = 1;
            }
            else
            {
              offsetY -= step;
              viewHeight -= step;
              if (viewHeight < 0)
                viewHeight += 17;
              drawTileRegion(offsetX, offsetY, 9, step);
            }
          }
          else if (delta > 8)
          {
            int step = (delta - 1) / 8;
            if (step >= 17)
            {
              fullRedraw = 1;
            }
            else
            {
              offsetY += step;
              viewHeight += step;
              if (viewHeight >= 17)
                viewHeight -= 17;
              drawTileRegion(offsetX, offsetY + 17 - step, 9, step);
            }
          }
        }
        // A full rebuild happens when forced, or when a jump reaches 9 columns or 17 rows.
        // markNeighbours runs for every unit first.
        if (fullRedraw != 0)
        {
          for (int t = 0; t < unitCount2; t++)
          {
            markNeighbours(units[t]);
          }
          offsetX = targetX / 16;
          offsetY = targetY / 8;
          viewOffsetX = 0;
          viewHeight = 0;
          // Past the map edge, the window is clamped to the last full 9x17 area and the surplus
          // becomes the ring start. With mapWidth 20 and targetX/16 = 14, offsetX becomes 11 and
          // viewOffsetX becomes 3.
          if (offsetX > mapWidth - 9)
          {
            viewOffsetX = offsetX - (mapWidth - 9);
            offsetX = mapWidth - 9;
          }
          if (offsetY > mapHeight - 17)
          {
            viewHeight = offsetY - (mapHeight - 17);
            offsetY = mapHeight - 17;
          }
          drawTileRegion(offsetX, offsetY, 9, 17);
        }
        needsRedraw = false;
        // shiftX and shiftY are the ring position of the view's top-left pixel. The four copies
        // put the buffer's wrap seam at wrapX and wrapY. With shiftX 40, the buffer columns from
        // 40 onward fill screen x 0 to 103, and columns 0 to 23 fill x 104 to 127.
        int shiftX = scrollX + (viewOffsetX - offsetX << 4);
        int shiftY = scrollY + (viewHeight - offsetY << 3);
        int wrapX = 144 - shiftX;
        int wrapY = 136 - shiftY;
        graphics.setClip(0, 12, 128, animSpeed);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image is drawn 12 pixels down, matching
        // the clip top.
        graphics.drawImage(backBuffer, 0 - shiftX, 12 - shiftY, 20);
        graphics.drawImage(backBuffer, 0 + wrapX, 12 - shiftY, 20);
        graphics.drawImage(backBuffer, 0 + wrapX, 12 + wrapY, 20);
        graphics.drawImage(backBuffer, 0 - shiftX, 12 + wrapY, 20);
      }
      catch (Exception localException1)
      {
        // The background failure is recorded and painting goes on, so sprites and HUD still draw.
        recordError(localException1, "PaintLevel(BB)");
      }
      // The selected unit is skipped here because the block below updates it, or sets its frames
      // by hand.
      for (int i = 0; i < bulletCount; i++)
      {
        if (bullets[i] != selectedUnit)
          bullets[i].update();
      }

      if ((selectedUnit != null) && (!selectedUnit.dead))
      {
        // With flag 8192 set, the unit's frame comes from its angle and the first child's frame
        // from colorPalette2 indexed by params[3]. Both are then positioned directly instead of
        // through update(). markNeighbours runs only while cooldown is below cooldownLimit.
        if (!selectedUnit.hasFlag(8192))
        {
          selectedUnit.update();
        }
        else
        {
          if (selectedUnit.cooldown < cooldownLimit)
          {
            markNeighbours(selectedUnit);
          }
          int angleFrame = selectedUnit.getAngle();
          sprites[selectedUnit.index].setFrame(angleFrame);
          int childFrame = colorPalette2[selectedUnit.params[3]];
          sprites[selectedUnit.getChild(0).index].setFrame(childFrame);
          positionSprite(selectedUnit.children[0]);
          positionSprite(selectedUnit);
          positionSprite(selectedUnit.getChild(0));
          selectedUnit.children[0].refresh();
        }
      }

      for (int i = 0; i < 20; i++)
      {
        if (actorSlots[i] != null)
          actorSlots[i].paint();
      }

      // Entries 5 to 9 of blocks are overlays for entries 0 to 4, drawn 35 units above the
      // matching object. A pair is skipped when the object is missing, or has type 14 or 16 and is
      // not active.
      if (phase != 1)
      {
        Sprite localSprite;
        for (int i = 0; i < 5; i++)
        {
          if ((blocks[i] == null) || (((blocks[i].typeId == 14) || (blocks[i].typeId == 16)) && (!blocks[i].isActive())))
            continue;
          localSprite = blocks[(i + 5)];
          localSprite.posX = blocks[i].posX;
          localSprite.posY = (blocks[i].posY - 35);
          localSprite.paint();
          localSprite.setFrame(localSprite.frame);
        }
      }

      // Draw order sets what covers what. While paused the cursor is drawn after the units and
      // sits on top. Otherwise it is drawn first, and units drawn later cover it.
      if (paused)
      {
        drawUnits();
        if (cursorSlot >= 0)
        {
          cursor2.setFrame(cursorSlot);
          cursor2.paint();
        }
      }
      else
      {
        if (cursorSlot >= 0)
        {
          cursor2.setFrame(cursorSlot);
          cursor2.paint();
        }
        // Aiming dots and the info box appear only when controlMode is not 2, backdrop flag
        // 0x40000 is clear and animCurrent has reached animTarget. In all other cases only the
        // units are drawn.
        if ((controlMode != 2) && ((backdrop.flags & 0x40000) == 0) && (animCurrent == animTarget))
        {
          if ((controlMode == 1) && (selectedUnit != null))
          {
            drawUnits();
            if (isPlayerTurn)
            {
              // Dotted aiming line from the selected unit
              int dotCount = selectedUnit.isFlyingUnit() ? 7 : 5;
              if (autoAim && (getFlagNibble(tileIndex(selectedUnit.posX, selectedUnit.posY)) != 11))
              {
                dotCount -= 2;
              }
              int dotX = selectedUnit.getCenterX() + camera.posX;
              // Positions keep eight fraction bits. animSpeed2, also the clip top for the label
              // pass, is added in the same scale.
              int dotY = selectedUnit.getCenterY() + camera.posY + (animSpeed2 << 8);
              // Each step is 9 units along the direction from currentLevel. The vertical part is
              // halved to match tiles that are half as tall as they are wide.
              int stepX = cosine(degreesToIndex(currentLevel)) * 9;
              int stepY = sine(degreesToIndex(currentLevel)) * 9 / 2;
              for (int dot = 0; dot < dotCount; dot++)
              {
                Sprite.screenGraphics.setColor(0);
                Sprite.screenGraphics.drawRect((dotX >> 8) - 1, (dotY >> 8) - 1, 3, 3);
                // One dot per cycle gets the bright fill, and it moves one dot each frame. With
                // frameCounter 12 and 5 dots, dot 2 is lit, because (12 - 2) % 5 == 0.
                if ((frameCounter - dot) % dotCount == 0)
                {
                  Sprite.screenGraphics.setColor(16777215);
                  Sprite.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 2, 2);
                  Sprite.screenGraphics.setColor(16766432);
                  Sprite.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 1, 1);
                }
                else
                {
                  Sprite.screenGraphics.setColor(16657508);
                  Sprite.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 2, 2);
                  Sprite.screenGraphics.setColor(16766432);
                  Sprite.screenGraphics.fillRect(dotX >> 8, dotY >> 8, 1, 1);
                }
                dotX += stepX;
                dotY += stepY;
              }
            }
          }
          else
          {
            if (controlMode == 0)
            {
              drawUnits();
            }
            if ((controlMode == 0) || (controlMode == 4))
            {
              Sprite localSprite1 = Sprite.selectedIndex >= 0 ? allUnits2[Sprite.selectedIndex] : null;
              backdrop.updateFacing();
              if ((showUnitInfo) && (localSprite1 != null) && ((localSprite1.typeId == 14) || ((localSprite1.typeId == 16) && (localSprite1.params[1] == 7))))
              {
                // Info box next to the cursor, kept on screen
                int boxX = toScreenX(backdrop.posX - backdrop.refX);
                // The box is 51x23, drawn just below the backdrop cursor and one pixel past the
                // height of hud font 52.
                int boxY = toScreenY(backdrop.posY - backdrop.refY) + Sprite.hudFonts[52].getFrameHeight(0) + 1;
                // When the box would reach the right edge it is pinned at x 75.
                if (boxX + 51 >= 128)
                {
                  boxX = 75;
                }
                // When the box would pass the play-area bottom (animSpeed2 + animSpeed), it moves
                // above the cursor instead.
                if (boxY + 23 + 1 >= animSpeed2 + animSpeed)
                  boxY = toScreenY(backdrop.posY - backdrop.refY) - 23 - 22 - 1;
                Sprite infoUnit = allUnits2[Sprite.selectedIndex];
                int g = boxY;
                int x = boxX;
                graphics.setColor(0);
                graphics.fillRect(x, g, 51, 23);
                graphics.setColor(16777215);
                graphics.drawRect(x, g, 51, 23);
                // Type 16 shows one icon and number from iconTable[params[6]], where icon[0]
                // offsets the frame and icon[1] is the value shown. Other types show params[8],
                // the label and stat 0.
                if (infoUnit.typeId == 16)
                {
                  x += 2;
                  g += 2;
                  auxTileSet.setFrame(0);
                  int[] icon = iconTable[infoUnit.params[6]];
                  drawBanner(0 + icon[0], x + 5, g + 13, "" + icon[1]);
                }
                else
                {
                  x += 2;
                  g += 2;
                  auxTileSet.setFrame(0);
                  drawBanner(0, x + 3, g + 5, "" + infoUnit.params[8]);
                  drawBanner(2, x + 3, g + 17, "" + infoUnit.getLabel(null));
                  drawBanner(1, x + 28, g + 5, "" + infoUnit.getStat(0));
                }
              }
            }
          }
        }
        else
        {
          drawUnits();
        }
      }

      // The message bar repaints only when bit 0x80 is set. Clearing the bit keeps it from
      // redrawing every frame until something sets it again.
      if ((msgIndex >= 0) && ((dirtyFlags & 0x80) != 0))
      {
        dirtyFlags &= ~0x80;
        graphics.setClip(0, menuY, 128, menuBottom);
        graphics.setColor(3878678);
        graphics.fillRect(0, menuY, 128, menuBottom);
        graphics.setColor(16777215);
        graphics.drawLine(0, menuY, 128, menuY);
        activeBank.setFrame(0);
        activeBank.drawPackedClipped(getPackedEntry(msgIndex), 64, menuY + menuBottom / 2, 3, 126, -1);
      }

      graphics.setClip(0, 0, 128, 140);
      BitmapFont.setGraphics(graphics);

      auxTileSet.setFrame(0);
      if ((phase == 0) && (msgIndex < 0))
      {
        drawUnitSprites();
      }
      // Seconds left of the 45 second turn
      int secondsLeft = (int) ((45000L - elapsedFrames) / 1000L) > 0 ? (int) ((45000L - elapsedFrames) / 1000L) : 0;
      // Bit 0x40 is set only when the whole-second value changes, so the countdown number redraws
      // once per second. elapsedFrames 37500 gives 7, and any value from 45000 on gives 0.
      if (lastSecondsLeft != secondsLeft)
      {
        lastSecondsLeft = secondsLeft;
        dirtyFlags |= 0x40;
      }
      // When time runs out on the player's turn, text 1 is shown at y 70. A banner that has
      // reached y 70 is hidden by setting bannerTimer to -1.
      if ((isPlayerTurn) && (elapsedFrames >= 45000L))
      {
        auxTileSet.setFrame(1);
        drawText(0, 1, 64, 70);
        if (bannerY >= 70)
        {
          bannerTimer = -1;
        }
      }
      graphics.setClip(0, animSpeed2, clipWidth, clipHeight);
      drawUnitLabels();
      if (floatTimer >= 0)
      {
        auxTileSet.setFrame(1);
        int floatScreenX = toScreenX(floatX);
        int floatScreenY = toScreenY(floatY);
        // A floating label starts 30 pixels above its point and drifts 15 pixels per 1000 timer
        // units: at 2000 it is back on the point.
        if (isFloating)
        {
          floatScreenY += -30 + 15 * floatTimer / 1000;
        }
        auxTileSet.drawLabel(getPackedEntry(4), floatScreenX, floatScreenY, 3);
      }
      if (bannerTimer >= 0)
      {
        // A bannerColor of 1 means no background strip is drawn.
        if (bannerColor != 1)
        {
          graphics.setColor(bannerColor);
          graphics.fillRect(0, 20 - auxTileSet.getHeight(), 128, auxTileSet.getHeight() << 1);
        }
        // Move the banner below the countdown when they would overlap
        if (((elapsedFrames >= 45000L) || (secondsLeft < 10)) && (
                ((bannerY >= 39) && (bannerY <= 39 + auxTileSet.getHeight())) || ((bannerY + bannerText.getHeight() >= 39)
                        && (bannerY + bannerText.getHeight() <= 39 + auxTileSet.getHeight()))))
        {
          // 39 is the y of the warning text drawn in the last ten seconds, so the banner moves to
          // 10 pixels below that text's height.
          bannerY = (39 + auxTileSet.getHeight() + 10);
        }
        if ((bannerY < 70) || (elapsedFrames < 45000L))
        {
          bannerText.setFrame(bannerIconIndex);
          drawText(0, hintIndex, 64, bannerY);
        }
      }
      graphics.setClip(0, 0, 128, 140);

      // Each bar's width comes from stepBarWidth, and checkSideAvailable picks the row of tileMap
      // that gives its two gradient colours.
      int leftWidth = stepBarWidth(0);
      int rightWidth = stepBarWidth(1);
      int leftColor = checkSideAvailable(leftWidth, 0);
      int rightColor = checkSideAvailable(rightWidth, 1);
      // Bit 0x1 redraws the HUD frame and both side portraits, with the active side in frame 0. It
      // then sets the bar, timer and side-indicator bits so they repaint over the new frame this
      // same pass.
      if ((dirtyFlags & 0x1) != 0)
      {
        playAnimation(49, 7, 64, 0, 0);
        sprites[(55 + choiceIndex[0])].setFrame(activeSlot == 0 ? 0 : 1);
        playAnimation(55 + choiceIndex[0], 0, 0, 1, 0);
        sprites[(55 + choiceIndex[1])].setFrame(activeSlot == 1 ? 0 : 1);
        playAnimation(55 + choiceIndex[1], 0, 118, 1, 0);

        dirtyFlags = (dirtyFlags & ~1 | 0x2);
        dirtyFlags |= 4;
        dirtyFlags |= 64;
        dirtyFlags |= 16;
      }
      if ((dirtyFlags & 0x2) != 0)
      {
        // Each bar area is cleared before drawing. The left bar grows rightward from x 10, and the
        // right bar is anchored at x 118 and grows leftward.
        graphics.setClip(10, 1, 46, 5);
        graphics.setColor(3944212);
        graphics.fillRect(10, 1, 46, 5);
        drawGradientBar(10, 2, leftWidth, 3, tileMap[leftColor][0], tileMap[leftColor][1], 1, 2);
        dirtyFlags &= ~2;
      }
      if ((dirtyFlags & 0x4) != 0)
      {
        graphics.setClip(72, 1, 46, 5);
        graphics.setColor(3944212);
        graphics.fillRect(72, 1, 46, 5);
        drawGradientBar(118 - rightWidth, 2, rightWidth, 3, tileMap[rightColor][0], tileMap[rightColor][1], 1, 2);
        dirtyFlags &= ~4;
      }

      graphics.setClip(0, 0, 128, 140);
      if (!isPlayerTurn)
      {
        // On the other side's turn the timer panel stays without a number, and aiController is
        // placed at its top-centre position.
        playAnimation(49, 19, 64, 0, 0);
        aiController.setPosition(64, 0);
      }
      if (isPlayerTurn)
      {
        if ((0 <= secondsLeft) && (secondsLeft < 10))
        {
          auxTileSet.setFrame(1);
          drawText(0, 0, 64, 39);
        }
        if ((dirtyFlags & 0x40) != 0)
        {
          playAnimation(49, 19, 64, 0, 0);
          if ((0 <= secondsLeft) && (secondsLeft < 10))
          {
            auxTileSet.setFrame(1);
          }
          else
            auxTileSet.setFrame(0);
          auxTileSet.drawString("" + secondsLeft, 64, 5, 3);
          dirtyFlags &= ~0x40;
        }
      }

      if ((dirtyFlags & 0x10) != 0)
      {
        graphics.setClip(0, 0, 128, 140);
        drawSideIndicators(0, 12, 7);
        dirtyFlags &= ~0x10;
      }

      // The ready prompt shows once the active side's points reach readyThreshold. It blinks every
      // two frames using bit 1 of frameCounter: frames 0 and 1 use frame 0, frames 2 and 3 use
      // frame 1.
      if ((sidePoints[activeSlot] >= readyThreshold) && (isPlayerTurn) && (phase != 1))
      {
        playAnimation(49, 12, cursorX >> 8, 30, 0);
        auxTileSet.setFrame((frameCounter & 0x2) == 0 ? 0 : 1);
        auxTileSet.drawLabel(getPackedEntry(8), (cursorX >> 8) + 16 - 10, 28, 33);
      }

      if ((gameState != 6) && (gameState != 32))
      {
        int leftKey = 22;
        int rightKey = 22;
        // The left key is 505 except in phase 110 or autoMode. During the player's turn before
        // introDone, the right key is 506 unless autoMode is on. Phase 1 overrides both keys.
        if ((phase != 110) && (!autoMode))
        {
          leftKey = 505;
        }
        if ((phase == 110) || ((isPlayerTurn) && (!introDone)))
        {
          int key = 22;
          if (phase == 110)
            key = 10;
          else if (!autoMode)
          {
            key = 506;
          }
          if (phase != 110)
            rightKey = key;
        }
        if (phase == 1)
        {
          leftKey = 11;
          rightKey = 22;
        }
        updateSoftKeys(leftKey, rightKey);
      }
      return;
    }
    case 11:
      // The black background is cleared only once per visit, guarded by backgroundDrawn.
      if (!backgroundDrawn)
      {
        graphics.setClip(0, 0, 128, 140);
        mainGraphics.setClip(0, 0, 128, 140);
        mainGraphics.setColor(0);
        mainGraphics.fillRect(0, 0, 128, 140);
        backgroundDrawn = true;
      }
      if ((currentCommand != 60) && (currentCommand != 48) && (currentCommand != 7) && (currentCommand != 21))
      {
        // The text id is 166 or 165 by altPalette. A per-unit entry, 129 plus chosenUnitType,
        // replaces it when that unit is already completed, difficulty is not 2 and no new best was
        // set.
        int f = altPalette ? 166 : 165;
        int h = altPalette ? 1533598 : 10491671;
        int g = altPalette ? 1524579 : 6493975;
        if ((altPalette) && (difficulty != 2) && (!newBest) && (completedFlags[chosenUnitType]))
        {
          f = 129 + chosenUnitType;
        }
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(0);
        drawGradientBox(0, 46, 128, 46, h, g);
        graphics.setColor(16777215);
        graphics.drawLine(0, 46, 128, 46);
        graphics.drawLine(0, 92, 128, 92);
        activeBank.setFrame(0);
        activeBank.drawPackedClipped(getPackedEntry(f), 64, 70, 3, 85, -1);
        updateSoftKeys(11, 22);
        break;
      }
      return;
    case 12:
      return;
    default:
      break;
    }
  }

  /**
   * Draws map tiles, and the sprites linked to those cells, into the tile ring for a region given
   * in map columns and rows. The region is clipped to the current 9x17 window and to the map. Does
   * nothing for empty or off-window regions.
   */
  private static void drawTileRegion(int startCol, int startRow, int cols, int rows)
  {
    if ((cols <= 0) || (rows <= 0))
    {
      return;
    }
    int left = startCol > 0 ? startCol : 0;
    int top = startRow > 0 ? startRow : 0;
    int right = left + cols;
    int bottom = top + rows;
    if (left < offsetX)
      left = offsetX;
    if (right > offsetX + 9)
      right = offsetX + 9;
    if (top < offsetY)
      top = offsetY;
    if (bottom > offsetY + 17)
      bottom = offsetY + 17;
    if ((left >= right) || (top >= bottom))
    {
      return;
    }
    if (left + cols > mapWidth)
      cols = mapWidth - left;
    if (top + rows > mapHeight)
      rows = mapHeight - top;

    // Collect each sprite linked to the covered cells once, using a fresh stamp
    spriteCount = 0;
    int rowBase = top * mapWidth;
    // Bumping actorCounter gives a fresh stamp. A sprite linked to several cells is then added
    // once, with no pass needed to clear old marks.
    actorCounter++;
    int cell = left + rowBase;
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        // cellHeads holds each cell's first index into cacheScreens, nextLinks chains the rest,
        // and -1 ends the chain.
        for (short entry = cellHeads[cell]; entry != -1; entry = nextLinks[entry])
        {
          if (cacheScreens[entry].visitStamp != actorCounter)
          {
            cacheScreens[entry].visitStamp = actorCounter;
            levelScreens[(spriteCount++)] = cacheScreens[entry];
          }
        }
        cell++;
      }
      cell += mapWidth - cols;
    }
    // Sorting by sortUnitsByCost sets the sprites' draw order before drawing.
    sortUnitsByCost(levelScreens, spriteCount);

    // When a back buffer exists, the current screen graphics is saved in screen and restored at
    // the end, so callers keep drawing to the display.
    if (backBuffer != null)
    {
      screen = graphics;
      BitmapFont.setGraphics(graphics = mainGraphics);
      Sprite.setGraphics(graphics);
    }
    graphics.setClip(0, 0, 144, 136);

    // Position of the region inside the wrapping 144x136 buffer
    int bufCol = (left + viewOffsetX - offsetX) % 9;
    // The modulo maps a map position to its ring slot. Column offsetX + 2 with viewOffsetX 8 gives
    // slot 10 % 9 = 1, which is x 16.
    int bufRow = (top + viewHeight - offsetY) % 17;
    int bufX = bufCol << 4;
    int bufY = bufRow << 3;

    // Single-column and single-row strips, the usual scroll case, use short loops that wrap at 136
    // or 144 pixels.
    if (cols == 1)
    {
      int y = bufY;
      for (int row = top; row < bottom; row++)
      {
        if (y >= 136)
        {
          y -= 136;
        }
        // Only the low seven bits of a tile byte select its frame.
        sprites[3].drawFrame(tileData[left + rowBase] & 0x7F, bufX, y, 0);
        rowBase += mapWidth;
        y += 8;
      }
    }
    else if (rows == 1)
    {
      int x = bufX;
      for (int col = left; col < right; col++)
      {
        if (x >= 144)
        {
          x -= 144;
        }
        sprites[3].drawFrame(tileData[col + rowBase] & 0x7F, x, bufY, 0);
        x += 16;
      }
    }
    else
    {
      for (; left < right; left++)
      {
        if (bufX >= 144)
          bufX -= 144;
        int rowOffset = rowBase;
        int y = bufY;
        for (int row = top; row < bottom; row++)
        {
          if (y >= 136)
          {
            y -= 136;
          }
          sprites[3].drawFrame(tileData[left + rowOffset] & 0x7F, bufX, y, 0);
          rowOffset += mapWidth;
          y += 8;
        }
        bufX += 16;
      }
    }
    // endCol and endRow are exclusive ring ends. When an end is not past its start, the region
    // crosses the seam. Starting at slot 7 with 4 columns gives endCol 2, drawn as slots 7 to 8
    // and 0 to 1.
    int endCol = (right - 1 + viewOffsetX - offsetX) % 9 + 1;
    int endRow = (bottom - 1 + viewHeight - offsetY) % 17 + 1;

    // Draw the sprites in up to four pieces where the region wraps around the buffer
    if (bufCol < endCol)
    {
      if (bufRow < endRow)
      {
        drawSprites(bufCol, bufRow, endCol - bufCol, endRow - bufRow);
      }
      else
      {
        drawSprites(bufCol, bufRow, endCol - bufCol, 17 - bufRow);
        drawSprites(bufCol, 0, endCol - bufCol, endRow);
      }
    }
    else if (bufRow < endRow)
    {
      drawSprites(bufCol, bufRow, 9 - bufCol, endRow - bufRow);
      drawSprites(0, bufRow, endCol, endRow - bufRow);
    }
    else
    {
      drawSprites(bufCol, bufRow, 9 - bufCol, 17 - bufRow);
      drawSprites(bufCol, 0, 9 - bufCol, endRow);
      drawSprites(0, bufRow, endCol, 17 - bufRow);
      drawSprites(0, 0, endCol, endRow);
    }

    BitmapFont.setGraphics(graphics = screen);
    Sprite.setGraphics(graphics);
  }
}
