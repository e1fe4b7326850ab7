/*
 * Runs a small command interpreter that draws menus, text and sprites on a Canvas. executeCommand
 * dispatches on opcode, reads its arguments from cmd[1..argCount], and works through a shared
 * value stack (stack, stackSize), global vars, and locals addressed from localsBase. Jumps only
 * write nextPc, and nested scripts go through callScript and runScript. Drawing opcodes do nothing
 * unless drawEnabled is set, and they all draw through the static graphics, which SpriteSheet also
 * draws with. Timed effects (tweens, blink timers, scrolling ticker, scrolling text) keep their
 * state between frames in vars slots, parallel arrays and stateFlags, and advance by frameTime or
 * the system clock.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every helper and every nested script run shares the same registers and
 * tables; a nested call must save and restore whatever it overwrites, as addMenuLine does.
 */
public final class GameCore extends Canvas implements Runnable {
    /**
     * Bit 0x2000 means the ticker still has to be drawn and bit 0x4000 means its background band
     * must be repainted. drawTicker sets both on a redraw and clears them as it paints.
     */
    public static int stateFlags;
    public static SpriteSheet[] sprites;
    public static SpriteSheet tickerFont;
    public static SpriteSheet secondaryFont;
    public static String placeholderText;
    public static String replacementText;
    public static int timerValue;
    public static int frameTime;
    public static Image backImage;
    public static int posX;
    public static int posZ;
    public static int[] extraValues;
    public static boolean slotFlag;
    public static final byte[] dataBytes;
    public static int scrollState;
    public static int scriptState;
    public static int contextState;
    public static int commandState;
    public static int borderState;
    public static int spriteState;
    public static int measureState;
    public static int tweenState;
    public static int blinkState;
    public static int rectState;
    public static int fontState;
    public static int textBlockState;
    public static int menuState;
    public static int eventState;
    public static int flagState;
    public static int callState;
    public static int finishState;
    public static int menuMode;
    /**
     * Slots 57 and 58 hold the scroll top and scroll speed, 59 and 60 the current page and page
     * count, and 102 onward hold tween values in fixed point with 8 fraction bits.
     */
    public static int[] vars;
    public static int[] stack;
    public static int[] locals;
    public static int[] callArgs;
    public static int[] menuItemLines;
    public static int[] menuItemPcs;
    public static int[] menuItemScripts;
    public static int[] menuItemValues;
    public static int[] linePcs;
    public static int[] lineScripts;
    /**
     * Holds the current command. argCount counts the arguments in cmd[1..argCount], so argCount >
     * 2 means cmd[3] exists.
     */
    public static int[] cmd;
    public static int[] savedCmd;
    public static String[] dynamicTexts;
    /**
     * A coordinate argument of -10000 - k reads from points[k] instead of being used as a literal.
     */
    public static int[][] points;
    public static Animation[] animations;
    /**
     * Entry -1 marks a free slot. Any other value is the pc of the command that owns the slot.
     */
    public static int[] animationOwners;
    /**
     * An entry of 0 means the timer for that index has not started yet.
     */
    public static long[] blinkStarts;
    public static boolean[] blinkOn;
    public static boolean[] tweenForward;
    public static boolean[] lineVisible;
    public static boolean fullRedraw;
    public static int stackSize;
    public static int localsBase;
    public static int localsCount;
    public static int scriptIndex;
    public static int opcode;
    public static int argCount;
    public static int pc;
    public static int nextPc;
    public static int textOutlineColor;
    public static int textColor;
    public static int textAnchor;
    public static SpriteSheet currentFont;
    public static int fontPalette;
    public static int textX;
    public static int textY;
    public static int lineSpacing;
    public static int selectedPalette;
    public static int inactivePalette;
    public static int bufferMode;
    public static Image bufferImage;
    public static Image tickerImage;
    public static int tickerPos;
    public static int tickerWidth;
    public static Graphics screenGraphics;
    public static boolean drawEnabled;
    public static int lineCount;
    public static int menuItemCount;
    public static int selectedMenuItem;
    public static int textTop;
    public static boolean partialRedraw;
    public static int eventMask;
    public static int flagMask;
    public static Graphics graphics = null;
    private static RecordStore recordStore;

    // Executes the current script command; arguments are in cmd[1..]
    private static void executeCommand() {
        // Breaking out and returning have the same effect here, because nothing follows the
        // switch.
        switch (opcode) {
            case 0:
                return;
            case 1:
                if (drawEnabled) {
                    graphics.setColor(cmd[5]);
                    graphics.fillRect(cmd[1], cmd[2], cmd[3], cmd[4]);
                    return;
                }
                break;
            case 2:
                if (drawEnabled) {
                    drawThickRect();
                    return;
                }
                break;
            case 3:
                textAnchor = cmd[1];
                return;
            case 4:
                selectFont();
                return;
            case 5:
                textX = cmd[1];
                return;
            case 6:
                textY = cmd[1];
                return;
            case 7:
                addMenuLine();
                return;
            case 8:
                lineSpacing = cmd[1];
                return;
            case 9:
                selectedPalette = cmd[1];
                return;
            case 10:
                handleFlag();
                return;
            case 11:
                return;
            case 12:
                // Falls through when the popped value equals cmd[1] and jumps to cmd[2] otherwise.
                // For example, with 3 on the stack and cmd[1] = 3, execution continues at the next
                // command.
                if (pop() == cmd[1]) {
                    return;
                }
                nextPc = cmd[2];
                return;
            case 13:
                nextPc = cmd[1];
                return;
            case 14:
                return;
            case 15:
                push(vars[cmd[1]]);
                return;
            case 16:
                // The callee's arguments start at cmd[2], after the script index in cmd[1].
                callScript(cmd[1], nextPc, cmd, 2, argCount);
                return;
            case 17:
                if (drawEnabled) {
                    // negative arguments refer to entries of points, offset by -10000
                    drawFrame(cmd[1] >= 0 ? cmd[1] : points[cmd[1] - -10000][0],
                            cmd[2] >= 0 ? cmd[2] : points[cmd[2] - -10000][1], cmd[3], cmd[4], 0);
                    return;
                }
                break;
            case 18:
                // Uses the same -10000 offset as opcode 17, but the second argument reads column 2
                // of the points entry instead of column 1.
                playAnimation(cmd[1] >= 0 ? cmd[1] : points[cmd[1] - -10000][0], cmd[2] >= 0 ? cmd[2] : points[cmd[2] - -10000][2],
                        cmd[3], cmd[4]);
                return;
            case 19:
                updateBlinkTimer();
                return;
            case 20:
                // The jump is taken only while the blink timer for cmd[1] is in its off phase.
                if (!blinkOn[cmd[1]]) {
                    nextPc = cmd[2];
                    return;
                }
                break;
            case 21:
                return;
            case 22:
                graphics.setClip(cmd[1], cmd[2], cmd[3], cmd[4]);
                return;
            case 23:
                // Grows localsCount so it covers the written slot. Storing to slot 4 makes
                // localsCount at least 5.
                if (localsCount < cmd[1] + 1) {
                    localsCount = cmd[1] + 1;
                }
                locals[localsBase + cmd[1]] = pop();
                return;
            case 24:
                push(lineCount);
                return;
            case 25:
                push(menuItemLines[selectedMenuItem]);
                return;
            case 26:
                push(textX);
                return;
            case 27:
                push(textY);
                return;
            case 28:
                // Changes the top of the stack in place without popping it, so the stack must not
                // be empty. Opcodes 47, 48 and 51 follow the same rule.
                stack[stackSize - 1] += cmd[1];
                return;
            case 29:
                inactivePalette = cmd[1];
                return;
            case 32:
                updateTween();
                return;
            case 34:
                pushMeasurement();
                return;
            case 35:
                if (drawEnabled) {
                    drawSpriteCommand();
                    return;
                }
                break;
            case 36:
                if (drawEnabled) {
                    drawFrameBorder();
                    return;
                }
                break;
            case 37:
                menuItemValues[menuItemCount - 1] = cmd[1];
                return;
            case 38:
                push(menuItemValues[selectedMenuItem]);
                return;
            case 39:
                setTweenValue(-10000000);
                return;
            case 40:
                push(menuItemCount - 1);
                return;
            case 41:
                // Continues only when the popped value is below cmd[1] and jumps to cmd[2]
                // otherwise. Opcode 42 is the mirror test, continuing only on greater.
                if (pop() < cmd[1]) {
                    return;
                }
                nextPc = cmd[2];
                return;
            case 42:
                if (pop() > cmd[1]) {
                    return;
                }
                nextPc = cmd[2];
                return;
            case 43:
                if (drawEnabled) {
                    // A negative second argument puts a minus sign before the text.
                    currentFont.drawString(new StringBuffer().append(new String(argCount > 1 && cmd[2] < 0 ? "-" : "")).append(getText(cmd[1]))
                            .toString(), textX, textY, textAnchor);
                    return;
                }
                break;
            case 44:
                textColor = cmd[1];
                return;
            case 45:
                textOutlineColor = cmd[1];
                return;
            case 46:
                push(cmd[1]);
                return;
            case 47:
                stack[stackSize - 1] -= cmd[1];
                return;
            case 48:
                stack[stackSize - 1] = -stack[stackSize - 1];
                return;
            case 49:
                // Shifting right by 8 drops the fraction bits, so the integer part of the tween
                // value is pushed.
                push(vars[102 + cmd[1]] >> 8);
                return;
            case 50:
                // Stores cmd[2] as fixed point. Opcode 39 instead stores the -10000000 sentinel,
                // which makes the next updateTween restart from its start value.
                setTweenValue(cmd[2] << 8);
                return;
            case 51:
                stack[stackSize - 1] *= cmd[1];
                return;
            case 52:
                // A zero divisor leaves the top of the stack unchanged. Opcode 53 does the same.
                if (cmd[1] != 0) {
                    stack[stackSize - 1] = stack[stackSize - 1] / cmd[1];
                    return;
                }
                break;
            case 53:
                if (cmd[1] != 0) {
                    stack[stackSize - 1] = stack[stackSize - 1] % cmd[1];
                    return;
                }
                break;
            case 54:
                SpriteSheet.compactMode = cmd[1] == 1;
                return;
            case 55:
                if (drawEnabled) {
                    drawTextBlock();
                    return;
                }
                break;
            case 56:
                handleEvent();
                return;
            case 57:
                finishScript();
                return;
            case 58:
                sprites[cmd[1]].setPalette(cmd[2]);
                return;
            case 59:
                // When buffering switches from mode 2 to mode 1, the buffered image is first
                // copied to the screen at its top-left corner (anchor 20, TOP|LEFT).
                if (bufferImage != null && bufferMode == 2 && cmd[1] == 1) {
                    screenGraphics.drawImage(bufferImage, 0, 0, 20);
                }
                bufferMode = cmd[1];
                return;
            case 60:
                vars[cmd[1]] = cmd[2];
                return;
            case 61:
                stackSize = 0;
                return;
            case 62:
                {
                    // An argument of -1 takes the text id from the value of the selected menu
                    // item. cmd[4] and cmd[5] give the ticker's left and right edges, cmd[6] and
                    // cmd[7] its top and height, and cmd[3] its speed.
                    loadTextBytes(cmd[1] == -1 ? menuItemValues[selectedMenuItem] : cmd[1]);
                    int index = 0;
                    drawTicker(loadTextBytes(cmd[1] == -1 ? menuItemValues[selectedMenuItem] : cmd[1]), cmd[4], cmd[5], cmd[6], cmd[7], cmd[3]);
                    return;
                }
            case 63:
                if (drawEnabled) {
                    drawImagePart(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5] == 1);
                    return;
                }
                break;
            case 64:
                if (drawEnabled) {
                    // Joins text cmd[1], fixed text 7 and text cmd[2], and draws them at x = 88.
                    currentFont.drawColoredString(new StringBuffer().append(getText(cmd[1])).append(new String(getTextBytes(7))).append(getText(cmd[2]))
                            .toString(), 88, textY, 3, textColor, textOutlineColor);
                    return;
                }
                break;
            case 66:
                if (menuMode != 1 && selectedMenuItem > -1) {
                    int left;
                    // Places the marker to the right of text cmd[1], which is centred on x = 88.
                    // If the text is 40 pixels wide, left is 88 + 20 + 2 = 110 and markerX is 119.
                    // One step further (128) is used when the selection index equals
                    // menuItemCount.
                    int markerX = (left = 88 + currentFont.getWidth(getTextBytes(cmd[1])) / 2 + 2) + 9;
                    int markerY = textY + 1;
                    if (selectedMenuItem == menuItemCount) {
                        markerX += 9;
                    }
                    // Limits drawing to a 9-pixel strip around the marker that runs from left to x
                    // = 176. Drawing frame 0 of sheet 142 there erases the old marker, and the
                    // clip is then restored to the 176 by 220 area.
                    graphics.setClip(left, markerY - 4, 176 - left, 9);
                    drawFrame(142, 0, 88, 110, 0);
                    graphics.setClip(0, 0, 176, 220);
                    if (vars[68] != lineCount) {
                        playAnimation(141, 0, markerX, markerY);
                    }
                }
                break;
            default:
                break;
        }
    }

    // Draws a text line centred between left and right, scrolling it when it is wider than that
    private static void drawTicker(byte[] text, int left, int right, int top, int height, int speed) {
        // tickerPos is in fixed point with 8 fraction bits. The -10000000 sentinel means the text
        // must be measured again and the ticker restarted.
        int available = right - left;
        int textHeight = tickerFont.getHeight() + 2;
        graphics.setClip(0, 0, 176, 220);
        tickerFont.setPalette(5);
        if (fullRedraw || partialRedraw) {
            tickerPos = -10000000;
            stateFlags |= 0x6000;
        }
        if (tickerPos == -10000000) {
            tickerWidth = tickerFont.getWidth(text);
            tickerImage = null;
            if (tickerWidth > available) {
                stateFlags |= 0x4000;
                // Text that overflows gets 20 extra pixels so a gap follows it before it wraps
                // around.
                tickerWidth += 20;
            }
        }
        // The band is repainted every frame while the text scrolls. Text that fits repaints it
        // only once, while bit 0x4000 is still set.
        if (height > 0 && (tickerWidth > available || (stateFlags & 0x4000) != 0)) {
            graphics.setColor(5920295);
            graphics.fillRect(0, top + 1, 176, height - 2);
            graphics.setColor(16777215);
            graphics.drawRect(-1, top, 178, height - 1);
            if (tickerWidth > available) {
                stateFlags &= ~0x4000;
            }
        }
        if ((stateFlags & 0x2000) != 0) {
            int anchor;
            if (tickerWidth <= available) {
                stateFlags &= ~0x2000;
                // The addition runs before the shift, so with left 10 and right 110 the centre is
                // 60 and tickerPos becomes 15360.
                tickerPos = left + (available >> 1) << 8;
                anchor = 3;
            } else {
                // The image is drawn with anchor 6 (LEFT|VCENTER), so tickerPos marks its left
                // edge.
                anchor = 6;
                if (tickerImage == null || tickerPos == -10000000) {
                    // Renders the text once into an off-screen image. Both graphics and
                    // SpriteSheet.graphics are pointed at it and then restored, so later drawing
                    // goes back to the screen.
                    Graphics previous = graphics;
                    tickerImage = Image.createImage(tickerWidth, textHeight);
                    graphics = SpriteSheet.graphics = tickerImage.getGraphics();
                    graphics.setColor(5920295);
                    graphics.fillRect(0, 0, tickerWidth, textHeight);
                    tickerFont.drawBytes(text, 1, 1, 20);
                    SpriteSheet.graphics = previous;
                    graphics = previous;
                }
                if (tickerPos == -10000000) {
                    tickerPos = right << 8;
                } else {
                    // Frame times above 214 ms count as 107 ms. A speed of -30 at 50 ms gives
                    // -7680 * 50 / 1000 = -384, which moves the text 1.5 pixels left. A negative
                    // speed is what makes the wrap test below trigger.
                    int step = (speed << 8) * (frameTime > 214 ? 107 : frameTime) / 1000;
                    tickerPos += step;
                    // Once the text's right end has passed the left edge, scrolling starts again
                    // from the right edge.
                    if ((tickerPos >> 8) + tickerWidth < left) {
                        tickerPos = right << 8;
                    }
                }
                graphics.drawImage(tickerImage, tickerPos >> 8, top + (height >> 1), 6);
            }
            if (tickerWidth <= available) {
                if ((stateFlags & 0x4000) == 0) {
                    graphics.setColor(5920295);
                    graphics.fillRect(0, top + (height >> 1) - (textHeight >> 1), 176, textHeight);
                }
                stateFlags &= ~0x4000;
                tickerFont.drawBytes(text, tickerPos >> 8, top + (height >> 1) + 1, anchor);
            }
        }
    }

    // Draws a frame from tiled edge frames and four corner frames
    private static void drawFrameBorder() {
        int sheet = cmd[1];
        // Top edge tiles set the tile width and left edge tiles set the tile height.
        int tileWidth = sprites[sheet].getFrameWidth(cmd[10]);
        int tileHeight = sprites[sheet].getFrameHeight(cmd[12]);
        int x = cmd[2];
        int y = cmd[3];
        int width = cmd[4];
        int height = cmd[5];
        // Rounds up, so a width of 50 with 16-pixel tiles needs 4 tiles. The extra part is cut off
        // by the clip set below.
        int columns = width / tileWidth;
        int rows = height / tileHeight;
        if (columns * tileWidth < width) {
            columns++;
        }
        if (rows * tileHeight < height) {
            rows++;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is one pixel larger than the box so frames placed on the right and bottom edges
        // are still drawn. The caller's clip is saved first and put back at the end.
        graphics.setClip(x, y, width + 1, height + 1);
        for (int column = 0; column < columns; column++) {
            drawFrame(sheet, cmd[10], x + column * tileWidth, y, 0);
            drawFrame(sheet, cmd[11], x + column * tileWidth, y + height, 0);
        }
        for (int row = 0; row < rows; row++) {
            drawFrame(sheet, cmd[12], x, y + row * tileHeight, 0);
            drawFrame(sheet, cmd[13], x + width, y + row * tileHeight, 0);
        }
        // Corners are drawn last so they cover the ends of the edge tiles. Frames cmd[6] to cmd[9]
        // go clockwise from the top-left.
        drawFrame(sheet, cmd[6], x, y, 0);
        drawFrame(sheet, cmd[7], x + width, y, 0);
        drawFrame(sheet, cmd[8], x + width, y + height, 0);
        drawFrame(sheet, cmd[9], x, y + height, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawSpriteCommand() {
        drawSprite(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9] == 1);
    }

    // Pushes a text or frame measurement selected by cmd[1] and cmd[2]
    private static void pushMeasurement() {
        int result = 0;
        int[] bounds = new int[4];
        // cmd[2] chooses the metric: 2 is text width, 3 is the width of a range, 4 is the font
        // height and 5 is the text height. Any other selector pushes 0.
        if (cmd[1] == 0) {
            if (cmd[2] == 2) {
                result = currentFont.getWidth(getTextBytes(cmd[3]));
            } else if (cmd[2] == 3) {
                result = currentFont.getRangeWidth(getTextBytes(cmd[3]), cmd[4], argCount > 4 ? cmd[5] : -1);
            } else if (cmd[2] == 4) {
                result = currentFont.getHeight();
            } else if (cmd[2] == 5) {
                result = currentFont.getTextHeight(getTextBytes(cmd[3]));
            }
        }
        if (cmd[1] == 2 || cmd[1] == 1) {
            if (cmd[1] == 2) {
                sprites[cmd[3]].getAnimFrameBounds(bounds, cmd[4], cmd[5], 0, 0, 0);
            } else {
                sprites[cmd[3]].getFrameBounds(bounds, cmd[4], 0, 0, 0);
            }
            // Turns the corner coordinates into extents, so cmd[2] from 0 to 3 picks x, y, width
            // or height. For example, {2, 3, 18, 27} becomes {2, 3, 16, 24}.
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            result = bounds[cmd[2]];
        }
        push(result);
    }

    private static void setTweenValue(int value) {
        int slot = 102 + cmd[1];
        vars[slot] = value;
    }

    // Moves a fixed-point value between start and end; mode 1 bounces, mode 0 stops at end
    private static void updateTween() {
        int index = cmd[1];
        int slot = 102 + index;
        // A negative cmd[5] is a fixed step of that many pixels per call. A positive one is pixels
        // per second scaled by frameTime, so 60 at 50 ms gives 15360 * 50 / 1000 = 768, which is 3
        // pixels.
        int step = cmd[5] < 0 ? -cmd[5] << 8 : (cmd[5] << 8) * frameTime / 1000;
        int start = cmd[2] << 8;
        int end = cmd[3] << 8;
        int mode = cmd[4];
        boolean forward = tweenForward[index];
        int current;
        // A value that already equals end is left alone, unless mode 1 bounces it back below end.
        if ((current = vars[slot]) == end && (mode != 1 || start > end)) {
            return;
        }
        // On the sentinel, the tween starts at start and its direction is taken from whether end
        // lies above start.
        if (vars[slot] == -10000000) {
            current = start;
            forward = tweenForward[cmd[1]] = start < end;
        }
        int next;
        // True when the step overshoots. For example, with start 0, end 2560 and a step of 768,
        // going from 2304 to 3072 passes end. Mode 0 then snaps to end, mode 1 reverses direction
        // and snaps to start or end, and any other mode snaps to start.
        if ((next = current + (forward ? step : -step)) >= start && next > end || next < start && next <= end) {
            if (mode == 1) {
                tweenForward[cmd[1]] = !tweenForward[cmd[1]];
                next = tweenForward[cmd[1]] ? start : end;
            } else {
                next = mode == 0 ? end : start;
            }
        }
        vars[slot] = next;
    }

    // Sets blinkOn during the on period of a repeating interval
    private static void updateBlinkTimer() {
        // A start time of 0, or one in the future, restarts the timer at the current time.
        if (blinkStarts[cmd[1]] != 0L && blinkStarts[cmd[1]] <= System.currentTimeMillis()) {
            // cmd[2] is the off delay and cmd[3] the on length, so the period is their sum. With
            // 500 and 200, an elapsed time of 600 ms is in the on phase.
            if (System.currentTimeMillis() - blinkStarts[cmd[1]] >= cmd[2]
                    && System.currentTimeMillis() - blinkStarts[cmd[1]] <= cmd[2] + cmd[3]) {
                blinkOn[cmd[1]] = true;
            }
            // Moves the start forward by whole periods and clears the on state. With 500 and 200,
            // an elapsed time of 750 ms becomes 50 ms in the next period, so the timer stays in
            // step even after a long pause.
            while (System.currentTimeMillis() - blinkStarts[cmd[1]] > cmd[2] + cmd[3]) {
                blinkOn[cmd[1]] = false;
                blinkStarts[cmd[1]] += (long) (cmd[2] + cmd[3]);
            }
            return;
        }
        blinkStarts[cmd[1]] = System.currentTimeMillis();
    }

    private static void drawThickRect() {
        graphics.setColor(cmd[5]);
        graphics.drawRect(cmd[1], cmd[2], cmd[3], cmd[4]);
        int inset = cmd[6];
        // Draws cmd[6] - 1 further rectangles, each inset one more pixel. A value of 3 draws the
        // outline plus insets 2 and 1, which gives a 3-pixel border. Values of 0 or 1 draw only
        // the outline.
        while (--inset > 0) {
            graphics.drawRect(cmd[1] + inset, cmd[2] + inset, cmd[3] - (inset << 1), cmd[4] - (inset << 1));
        }
    }

    private static void selectFont() {
        currentFont = sprites[cmd[1]];
        // Points SpriteSheet at the current graphics so the font draws to the same target as the
        // commands.
        SpriteSheet.setGraphics(graphics);
        fontPalette = cmd[2];
        currentFont.setPalette(fontPalette);
    }

    // Draws text lines first..last: mode 0 pages through them, mode 1 scrolls them
    private static void drawTextBlock() {
        int first = cmd[1];
        int last = cmd[2];
        int x = cmd[3];
        int y = cmd[4];
        int width = cmd[5];
        int height = cmd[6];
        int mode = cmd[7];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width + 1, height + 1);
        if (mode == 0) {
            // Lines are never closer together than the font height.
            int lineHeight = lineSpacing > currentFont.getHeight() ? lineSpacing : currentFont.getHeight();
            int pageCount = vars[60];
            // Wraps the page index using the page count stored by the previous draw, so paging
            // past either end goes round to the other end.
            if (vars[59] < 0) {
                vars[59] = pageCount - 1;
            } else if (vars[59] >= pageCount) {
                vars[59] = 0;
            }
            // With a height of 100 and a line height of 12, a page holds 8 lines.
            int linesPerPage = height / lineHeight;
            int pageStart = 0;
            int pageOffset = 0;
            int page = 1;
            for (int end = 0 + (linesPerPage - 1); first + end < last - 1; end += linesPerPage - 1) {
                int start = end - linesPerPage + 1;
                // Steps back from the window end to the nearest line of at most one byte, which
                // acts as a page break. It stops at start if there is none.
                for (; end > start && getTextBytes(first + end).length > 1; end--) {}
                if (page == vars[59]) {
                    // The selected page begins one line after the break. If no break was found, it
                    // begins linesPerPage - 1 lines after the window start.
                    pageStart = end + (start == end ? linesPerPage - 1 : 1);
                }
                if (start == end) {
                    end = start + linesPerPage - 1;
                } else {
                    end++;
                }
                page++;
            }
            int count;
            int maxCount = count = last - (first + pageStart) < linesPerPage ? last - (first + pageStart) : linesPerPage;
            // Trims the page back to its last short line and then drops that line. If the page has
            // no short line, the full count is kept.
            for (; count > 0 && getTextBytes(first + pageStart + count - 1).length > 1; count--) {}
            if (count == 0) {
                count = maxCount;
            } else {
                count--;
            }
            // Saves how many pages were found, for wrapping the page index next time.
            vars[60] = page;
            // Centres the page vertically: 5 lines of 12 pixels in a 100-pixel box start 20 pixels
            // below y.
            textTop = y + (height - lineHeight * count) / 2;
            for (int line = pageStart; line < count + pageStart; line++) {
                String text = new String(getTextBytes(first + line));
                // Only text 462 gets this replacement. Everything from the placeholder onward is
                // replaced by replacementText.
                if (first + line == 462 && text.indexOf(placeholderText) > -1) {
                    text = new StringBuffer().append(text.substring(0, text.indexOf(placeholderText))).append(replacementText).toString();
                }
                currentFont.drawColoredString(text, textX, textTop + (line - pageStart) * lineHeight, textAnchor, textColor, textOutlineColor);
            }
        } else if (mode == 1) {
            int minSpeed = cmd[8];
            int maxSpeed = cmd[9];
            int speed;
            // Clamps the scroll speed in vars[58] to the range cmd[8] to cmd[9].
            if ((speed = vars[58]) < minSpeed) {
                speed = minSpeed;
            }
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            vars[58] = speed;
            textTop = vars[57];
            int lineHeight = lineSpacing > currentFont.getHeight() ? lineSpacing : currentFont.getHeight();
            int visibleHeight;
            // Counts the lines from textTop down to the box bottom. With y 0, height 100, textTop
            // 40 and line height 12, this is 60 / 12 + 1 = 6.
            int visibleLines = (visibleHeight = y + height - textTop) / lineHeight + 1;
            int maxLines = height / lineHeight + 1;
            // Scrolling ends once all the text has left through the top while moving up, or
            // through the bottom while moving down. The clip is restored before endScroll is
            // called.
            if (textTop + lineHeight * (last - first) < y && speed > 0 || textTop > y + height && speed < 0) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                endScroll();
                return;
            }
            // When not moving up and at most one line is showing, the speed is replaced by
            // cmd[10].
            if (speed <= 0 && visibleLines <= 1) {
                vars[58] = cmd[10];
            } else {
                textTop -= speed;
            }
            int firstLine = 0;
            if (visibleLines > maxLines) {
                firstLine = visibleLines - maxLines;
                visibleLines = maxLines;
            }
            for (int line = firstLine; line < visibleLines + firstLine && first + line < last; line++) {
                String text = new String(getTextBytes(first + line));
                if (first + line == 462 && text.indexOf(placeholderText) > -1) {
                    text = new StringBuffer().append(text.substring(0, text.indexOf(placeholderText))).append(replacementText).toString();
                }
                currentFont.drawColoredString(text, textX, vars[57] + line * (lineSpacing > currentFont.getHeight() ? lineSpacing : currentFont.getHeight()), textAnchor, textColor, textOutlineColor);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Negative ids refer to dynamicTexts, offset by -10000
    private static byte[] getTextBytes(int id) {
        if (id < 0) {
            // For example, id -9998 reads dynamicTexts[2].
            return dynamicTexts[id - -10000].getBytes();
        }
        return loadTextBytes(id);
    }

    // Adds a text line; types other than 0 and 2 also register it as a selectable menu item
    private static void addMenuLine() {
        // Records the pc and script of every line so the line can be found again from its index.
        linePcs[lineCount] = pc;
        lineScripts[lineCount] = scriptIndex;
        if (cmd[2] != 0 && cmd[2] != 2) {
            menuItemLines[menuItemCount] = lineCount;
            menuItemScripts[menuItemCount] = scriptIndex;
            menuItemPcs[menuItemCount] = pc;
            // -10000 marks an item with no value; opcode 37 sets the value afterwards.
            menuItemValues[menuItemCount] = -10000;
            menuItemCount++;
        }
        if (argCount > 2) {
            // The nested script below overwrites these interpreter registers, so they are saved
            // and restored around it.
            int savedPc = pc;
            int savedNextPc = nextPc;
            int savedScriptIndex = scriptIndex;
            int savedArgCount = argCount;
            boolean savedPartialRedraw = partialRedraw;
            partialRedraw = drawEnabled || lineVisible[lineCount];
            // Runs script cmd[3] at once, with arguments starting at cmd[4], before this line is
            // drawn.
            callScript(cmd[3], nextPc, cmd, 4, argCount);
            runScript();
            pc = savedPc;
            nextPc = savedNextPc;
            scriptIndex = savedScriptIndex;
            argCount = savedArgCount;
            partialRedraw = savedPartialRedraw;
            // The nested run replaced cmd, so the current command is loaded and resolved again
            // before cmd[1] and cmd[2] are read below.
            savedCmd = getCommand(pc);
            pushContext();
        }
        if (fontPalette != -1 && selectedPalette != -1 && cmd[2] != 0 && cmd[2] != 2) {
            // The selected line uses selectedPalette and other menu items use fontPalette. A value
            // of -1 in either turns this off.
            currentFont.setPalette(menuItemLines[selectedMenuItem] == lineCount ? selectedPalette : fontPalette);
        }
        if (inactivePalette != -1 && cmd[2] == 2) {
            currentFont.setPalette(inactivePalette);
        }
        if (drawEnabled || lineVisible[lineCount]) {
            currentFont.drawColoredBytes(getTextBytes(cmd[1]), textX, textY, textAnchor, textColor, textOutlineColor);
        }
        // The line advance is the larger of lineSpacing and SpriteSheet.lineHeight.
        textY += lineSpacing >= SpriteSheet.lineHeight ? lineSpacing : SpriteSheet.lineHeight;
        lineCount++;
    }

    private static void handleEvent() {
        // Runs the handler only when the event bit is enabled. The current command is kept in
        // savedCmd, and arguments cmd[2..argCount] are copied into callArgs.
        if ((eventMask & cmd[1]) != 0) {
            savedCmd = getCommand(pc);
            pushContext();
            System.arraycopy(cmd, 2, callArgs, 0, argCount - 1);
            runHandler();
        }
    }

    private static void handleFlag() {
        if ((flagMask & cmd[1]) != 0) {
            // Unlike handleEvent, this also narrows flagMask to the matching value before the
            // handler runs.
            flagMask = cmd[1];
            savedCmd = getCommand(pc);
            pushContext();
            System.arraycopy(cmd, 2, callArgs, 0, argCount - 1);
            runHandler();
        }
    }

    // Returns the animation slot owned by owner, claiming a free one if needed
    private static int findAnimationSlot(int owner) {
        // Returns the owner's slot if it is found before a free slot. Otherwise it claims the
        // first free slot.
        for (int slot = 0; slot < 20; slot++) {
            if (animationOwners[slot] == owner) {
                return slot;
            }
            if (animationOwners[slot] == -1) {
                animationOwners[slot] = owner;
                return slot;
            }
        }
        // When all 20 slots are taken by other owners, slot 0 is handed to this owner.
        animationOwners[0] = owner;
        return 0;
    }

    private static void playAnimation(int sheet, int frame, int x, int y) {
        // Using pc as the owner gives each drawing command its own animation, which carries over
        // from frame to frame.
        int slot = findAnimationSlot(pc);
        // The animation is created on first use only. Later calls just move it and change its
        // frame.
        if (animations[slot] == null) {
            animations[slot] = new Animation(0, null, sheet, 0, 0, 3000);
        }
        animations[slot].setFrame(frame);
        animations[slot].setPosition(x, y);
    }
}
