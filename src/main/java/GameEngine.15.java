/*
 * Runs a small stack-based bytecode interpreter that draws menu and text screens on an MIDP canvas
 * and keeps their timers, tweens, selectable items and event hooks up to date. runOpcode walks the
 * instructions of the block in currentBlock. For each instruction, processFrame resolves operands
 * that refer to locals, caller arguments or tween registers into a shared argument buffer, and the
 * opcode switch then draws, branches, calls other blocks or changes interpreter state. All state
 * is static and shared, including the operand stack, the call frames, the registers and the text
 * cursor, so nested calls save and restore the parts they overwrite. drawTicker renders a centred
 * or horizontally scrolling caption and keeps its position and redraw flags between frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
    /**
     * Fields below are static and shared by every call, including nested runOpcode calls, so any
     * reentrant path must save and restore the ones it changes.
     */
    private static int[][] intTables;
    /**
     * Bit 0x20 makes every instruction draw. drawTicker uses bit 0x2000 to mean the caption still
     * needs drawing and bit 0x4000 to mean its background band still needs painting.
     */
    private static int renderFlags;
    static Screen[] screens;
    private static Screen tickerScreen;
    private static int stateValue;
    private static int stateCounter;
    private static int frameTime;
    private static int stateIndex;
    static int gameState;
    private static byte[] byteData;
    private static int[] intData;
    private static int[] tempData;
    public static int status;
    static boolean active;
    private static byte[] byteValues;
    private static byte[][] textTable;
    static int[][] records;
    static int slot;
    private static int inputMode;
    private static int[] blockOffsets;
    private static int[] opcodeLengths;
    /**
     * Scripts address slots by index. Tweens live at 102 plus the tween number as fixed-point
     * values with 8 fraction bits, opcode 57 writes its result to slot 66, and opcode 66 compares
     * slot 68 with lineCount.
     */
    private static int[] registers;
    /**
     * Operand stack with stackSize as its top. processFrame also uses it as scratch space while it
     * resolves operands.
     */
    private static int[] stack;
    /**
     * Call frames indexed from frameTop. Locals sit at frameTop plus a slot number, and the word
     * at frameTop - 3 holds a count that processFrame uses to reach caller arguments below it.
     */
    private static int[] frames;
    private static int[] eventArgs;
    /**
     * Per-item arrays share one index up to itemCount: the line an item sits on, the block and pc
     * where it was declared, and a script value that defaults to -10000.
     */
    private static int[] itemLines;
    private static int[] itemOffsets;
    private static int[] itemBlocks;
    private static int[] itemValues;
    private static int[] lineOffsets;
    private static int[] lineBlocks;
    private static int[] argBuffer;
    private static int[] instruction;
    private static int[] rawInstruction;
    /**
     * Coordinates below zero are looked up here at index coordinate + 10000, so -9998 reads row 2.
     */
    private static int[][] anchors;
    /**
     * Start time in milliseconds for each timer used by opcode 19; zero means it has not started.
     */
    private static long[] timerStarts;
    private static boolean[] timerActive;
    private static boolean[] tweenForward;
    /**
     * Indexed by line number, a true entry makes that line redraw even when the instruction is
     * otherwise not visible.
     */
    private static boolean[] lineDirty;
    private static boolean fullRedraw;
    private static int stackSize;
    private static int frameTop;
    private static int frameSize;
    static int currentBlock;
    private static int opcode;
    private static int argCount;
    private static int pc;
    private static int nextPc;
    private static int outlineColor;
    private static int textColor;
    private static int anchor;
    private static Screen activeScreen;
    private static int palette;
    private static int textX;
    private static int textY;
    private static int lineSpacing;
    private static int selectedPalette;
    private static int disabledPalette;
    private static int redrawLayer;
    private static int drawLayer;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static Image tickerImage;
    private static int tickerPos;
    private static int tickerWidth;
    private static Graphics screenGraphics;
    /**
     * Set before each instruction; drawing opcodes skip all work when it is false.
     */
    private static boolean visible;
    private static int lineCount;
    private static int itemCount;
    private static int selectedItem;
    private static boolean stopRequested;
    static boolean forceDraw;
    private static byte stateByte;
    static byte[] saveData;
    private static int activeEvents;
    /**
     * Event bits tested by opcode 10. When a bit matches, the mask is narrowed to that
     * instruction's bits.
     */
    private static int pendingEvents;
    private static Graphics graphics = null;
    private static MIDlet midlet;

    // Interprets the script of the current block, drawing and updating state as it goes.
    private static void runOpcode() {
        // Both are saved so the outer loop can tell when the frame this call started in has been
        // popped, and so the caller's block can be restored on exit.
        int savedBlock = currentBlock;
        int baseFrame = frameTop;
        pc = blockOffsets[currentBlock];
        while (frameTop >= baseFrame) {
            // A block ends where the next block's offset begins, so blockOffsets needs one more
            // entry than there are blocks.
            while (pc < blockOffsets[currentBlock + 1]) {
                instruction = readItems(pc);
                // The fall-through address comes from the argCount left by readItems, before
                // processFrame replaces argCount with the resolved operand count. An opcode whose
                // length entry is -2 takes one extra word.
                nextPc = pc + argCount;
                opcode = instruction[0] & 0xff;
                if (opcodeLengths[opcode] == -2) {
                    nextPc++;
                }
                // Opcode 11 is skipped entirely: no operand resolution, no graphics swap, and pc
                // simply advances.
                if (opcode != 11) {
                    // An instruction draws when drawing is forced, when either layer is 1, when
                    // the layers match, when layer 2 has no buffer to draw into, when flag 0x20 is
                    // set, or when layer 4 is active during a full redraw.
                    visible = forceDraw || redrawLayer == 1 || drawLayer == 1 || drawLayer == redrawLayer
                            || drawLayer == 2 && bufferGraphics == null || (renderFlags & 0x20) != 0
                            || drawLayer == 4 && fullRedraw;
                    rawInstruction = instruction;
                    processFrame();
                    // While layer 2 has an offscreen buffer, both this method and Screen draw into
                    // the buffer. The previous target is restored after the switch.
                    Screen.setGraphics(drawLayer == 2 && bufferGraphics != null ? bufferGraphics : graphics);
                    Graphics savedGraphics = graphics;
                    graphics = drawLayer == 2 && bufferGraphics != null ? bufferGraphics : graphics;
                    switch (opcode) {
                        case 1:
                            if (visible) {
                                graphics.setColor(instruction[5]);
                                graphics.fillRect(instruction[1], instruction[2], instruction[3], instruction[4]);
                            }
                            break;
                        case 2:
                            if (visible) {
                                graphics.setColor(instruction[5]);
                                graphics.drawRect(instruction[1], instruction[2], instruction[3], instruction[4]);
                                int inset = instruction[6];
                                // Draws nested rectangles inward, so a thickness of 3 adds
                                // rectangles inset by 2 and 1 inside the outer one.
                                while (--inset > 0) {
                                    graphics.drawRect(instruction[1] + inset, instruction[2] + inset,
                                            instruction[3] - (inset << 1), instruction[4] - (inset << 1));
                                }
                            }
                            break;
                        case 3:
                            anchor = instruction[1];
                            break;
                        case 4:
                            // Later text opcodes draw through this screen, so opcode 4 must run
                            // before opcodes 7, 34, 43, 64 and 66.
                            activeScreen = screens[instruction[1]];
                            Screen.setGraphics(graphics);
                            palette = instruction[2];
                            activeScreen.setPalette(palette);
                            break;
                        case 5:
                            textX = instruction[1];
                            break;
                        case 6:
                            textY = instruction[1];
                            break;
                        case 7:
                            // Each text line records where it was declared. A kind other than 0 or
                            // 2 also registers a selectable item, whose value stays -10000 until
                            // opcode 37 sets it.
                            lineOffsets[lineCount] = pc;
                            lineBlocks[lineCount] = currentBlock;
                            if (instruction[2] != 0 && instruction[2] != 2) {
                                itemLines[itemCount] = lineCount;
                                itemBlocks[itemCount] = currentBlock;
                                itemOffsets[itemCount] = pc;
                                itemValues[itemCount] = -10000;
                                itemCount++;
                            }
                            // Extra operands name a block to run before the text is drawn, passing
                            // the operands from index 4 as arguments. The nested runOpcode
                            // overwrites pc, nextPc, currentBlock, argCount, forceDraw and the
                            // shared argument buffer, so they are saved around the call and the
                            // instruction is read again afterwards.
                            if (argCount > 2) {
                                int savedPc = pc;
                                int savedNextPc = nextPc;
                                int savedCurrentBlock = currentBlock;
                                int savedArgCount = argCount;
                                boolean savedForceDraw = forceDraw;
                                // The nested block draws if this line is visible or marked dirty,
                                // even when its own instructions would not be.
                                forceDraw = visible || lineDirty[lineCount];
                                callBlock(instruction[3], nextPc, instruction, 4, argCount);
                                runOpcode();
                                pc = savedPc;
                                nextPc = savedNextPc;
                                currentBlock = savedCurrentBlock;
                                argCount = savedArgCount;
                                forceDraw = savedForceDraw;
                                rawInstruction = readItems(pc);
                                processFrame();
                            }
                            // The line holding the selected item gets selectedPalette and other
                            // items get the base palette. A kind-2 line uses disabledPalette when
                            // one is set, because the later call wins.
                            if (palette != -1 && selectedPalette != -1 && instruction[2] != 0 && instruction[2] != 2) {
                                activeScreen.setPalette(itemLines[selectedItem] == lineCount ? selectedPalette : palette);
                            }
                            if (disabledPalette != -1 && instruction[2] == 2) {
                                activeScreen.setPalette(disabledPalette);
                            }
                            if (visible || lineDirty[lineCount]) {
                                activeScreen.drawTextColored(getText(instruction[1]), textX, textY, anchor, textColor,
                                        outlineColor);
                            }
                            // The text cursor moves down by the larger of the script spacing and
                            // the font line height. For example, a spacing of 12 with a line
                            // height of 16 moves it 16.
                            textY += lineSpacing >= Screen.lineHeight ? lineSpacing : Screen.lineHeight;
                            lineCount++;
                            break;
                        case 8:
                            lineSpacing = instruction[1];
                            break;
                        case 9:
                            selectedPalette = instruction[1];
                            break;
                        case 10:
                            // Runs the handler only when a pending event bit matches. The pending
                            // mask is then narrowed to this instruction's bits, and operands from
                            // index 2 are copied as handler arguments after the instruction is
                            // re-read and resolved again.
                            if ((pendingEvents & instruction[1]) != 0) {
                                pendingEvents = instruction[1];
                                rawInstruction = readItems(pc);
                                processFrame();
                                System.arraycopy(instruction, 2, eventArgs, 0, argCount - 1);
                                runHandler();
                            }
                            break;
                        case 12:
                            // Pops one value and jumps to the target unless it equals the operand,
                            // so execution falls through only on a match.
                            if (pop() != instruction[1]) {
                                nextPc = instruction[2];
                            }
                            break;
                        case 13:
                            nextPc = instruction[1];
                            break;
                        case 15:
                            push(registers[instruction[1]]);
                            break;
                        case 16:
                            callBlock(instruction[1], nextPc, instruction, 2, argCount);
                            break;
                        case 17:
                            if (visible) {
                                // Negative coordinates take the x or y from the anchors table.
                                // Opcode 18 reads its y from column 2 of that table instead of
                                // column 1.
                                drawSprite(instruction[1] >= 0 ? instruction[1] : anchors[instruction[1] - -10000][0],
                                        instruction[2] >= 0 ? instruction[2] : anchors[instruction[2] - -10000][1],
                                        instruction[3], instruction[4], 0);
                            }
                            break;
                        case 18:
                            drawSpriteAt(instruction[1] >= 0 ? instruction[1] : anchors[instruction[1] - -10000][0],
                                    instruction[2] >= 0 ? instruction[2] : anchors[instruction[2] - -10000][2],
                                    instruction[3], instruction[4]);
                            break;
                        case 19:
                            // A timer that is unset or starts in the future is started now.
                            // Otherwise it is active when the time since its start lies within the
                            // delay plus duration window.
                            if (timerStarts[instruction[1]] != 0L && timerStarts[instruction[1]] <= System.currentTimeMillis()) {
                                if (System.currentTimeMillis() - timerStarts[instruction[1]] >= instruction[2]
                                        && System.currentTimeMillis() - timerStarts[instruction[1]] <= instruction[2] + instruction[3]) {
                                    timerActive[instruction[1]] = true;
                                }
                                // Whole periods are folded into the start time so the timer
                                // repeats. With delay 500 and duration 200, an elapsed time of 750
                                // clears the flag and moves the start on by 700, leaving 50.
                                while (System.currentTimeMillis() - timerStarts[instruction[1]] > instruction[2] + instruction[3]) {
                                    timerActive[instruction[1]] = false;
                                    timerStarts[instruction[1]] += (long) (instruction[2] + instruction[3]);
                                }
                                break;
                            }
                            timerStarts[instruction[1]] = System.currentTimeMillis();
                            break;
                        case 20:
                            // Jumps to the target while the timer is inactive, so the code that
                            // follows runs only inside the timer's window.
                            if (!timerActive[instruction[1]]) {
                                nextPc = instruction[2];
                            }
                            break;
                        case 22:
                            graphics.setClip(instruction[1], instruction[2], instruction[3], instruction[4]);
                            break;
                        case 23:
                            // Grows frameSize to cover the highest local written. Storing to slot
                            // 3 makes it at least 4, which the block's return later removes from
                            // frameTop.
                            if (frameSize < instruction[1] + 1) {
                                frameSize = instruction[1] + 1;
                            }
                            frames[frameTop + instruction[1]] = pop();
                            break;
                        case 24:
                            push(lineCount);
                            break;
                        case 25:
                            push(itemLines[selectedItem]);
                            break;
                        case 26:
                            push(textX);
                            break;
                        case 27:
                            push(textY);
                            break;
                        case 28:
                            // Arithmetic opcodes change the top of the stack in place and expect
                            // it to be non-empty.
                            stack[stackSize - 1] += instruction[1];
                            break;
                        case 29:
                            disabledPalette = instruction[1];
                            break;
                        case 32:
                            {
                                // Moves a fixed-point register between two bounds over time.
                                int tween = instruction[1];
                                int register = 102 + tween;
                                // A negative speed is a fixed step per instruction. A positive
                                // speed is units per second scaled by frameTime in milliseconds,
                                // so speed 60 at 50 ms gives (60<<8)*50/1000 = 768, or 3.0 units.
                                int step = instruction[5] < 0 ? -instruction[5] << 8 : (instruction[5] << 8) * frameTime / 1000;
                                int from = instruction[2] << 8;
                                int to = instruction[3] << 8;
                                int mode = instruction[4];
                                boolean forward = tweenForward[tween];
                                int current;
                                // Once the register equals the end value, this opcode leaves it
                                // alone until opcode 39 resets it to the sentinel, unless mode 1
                                // bounces it back from an end above the start.
                                if ((current = registers[register]) != to || mode == 1 && from < to) {
                                    // The sentinel starts the tween at the start value and records
                                    // its direction from the relative order of the two bounds.
                                    if (registers[register] == -10000000) {
                                        current = from;
                                        forward = tweenForward[instruction[1]] = from < to;
                                    }
                                    int next;
                                    // When a step passes a bound, mode 1 flips the stored
                                    // direction and snaps to the bound that direction selects,
                                    // mode 0 snaps to the end value, and any other mode snaps to
                                    // the start value.
                                    if ((next = current + (forward ? step : -step)) >= from && next > to || next < from && next <= to) {
                                        if (mode == 1) {
                                            tweenForward[instruction[1]] = !tweenForward[instruction[1]];
                                            next = tweenForward[instruction[1]] ? from : to;
                                        } else {
                                            next = mode == 0 ? to : from;
                                        }
                                    }
                                    registers[register] = next;
                                }
                                break;
                            }
                        case 34:
                            {
                                int result = 0;
                                int[] bounds = new int[4];
                                // Pushes a measurement. Kind 0 gives text metrics selected by the
                                // second operand; kinds 1 and 2 give frame or animation bounds.
                                // Any other combination pushes 0.
                                if (instruction[1] == 0) {
                                    if (instruction[2] == 2) {
                                        result = activeScreen.textWidth(getText(instruction[3]));
                                    } else if (instruction[2] == 3) {
                                        result = activeScreen.measureText(getText(instruction[3]), instruction[4],
                                                argCount > 4 ? instruction[5] : -1);
                                    } else if (instruction[2] == 4) {
                                        result = activeScreen.getFontHeight();
                                    } else if (instruction[2] == 5) {
                                        result = activeScreen.textHeight(getText(instruction[3]));
                                    }
                                }
                                if (instruction[1] == 2 || instruction[1] == 1) {
                                    if (instruction[1] == 2) {
                                        screens[instruction[3]].getAnimationBounds(bounds, instruction[4], instruction[5], 0, 0, 0);
                                    } else {
                                        screens[instruction[3]].getFrameBounds(bounds, instruction[4], 0, 0, 0);
                                    }
                                    // Corner coordinates become width and height, so bounds {10,
                                    // 20, 50, 60} become {10, 20, 40, 40}, and the second operand
                                    // picks x, y, width or height.
                                    bounds[2] -= bounds[0];
                                    bounds[3] -= bounds[1];
                                    result = bounds[instruction[2]];
                                }
                                push(result);
                                break;
                            }
                        case 35:
                            if (visible) {
                                drawPanel(instruction[1], instruction[2], instruction[3], instruction[4], instruction[5],
                                        instruction[6], instruction[7], instruction[8], instruction[9] == 1);
                            }
                            break;
                        case 36:
                            if (visible) {
                                int sprite = instruction[1];
                                int tileWidth = screens[sprite].frameWidth(instruction[10]);
                                int tileHeight = screens[sprite].frameHeight(instruction[12]);
                                int x = instruction[2];
                                int y = instruction[3];
                                int width = instruction[4];
                                int height = instruction[5];
                                // Tile counts round up so edges are fully covered. A width of 50
                                // with 16-pixel tiles gives 3, which rounds up to 4.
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
                                // Clipping to the frame plus one pixel trims the overhanging last
                                // tile. The edges are tiled first and the corners drawn over them,
                                // then the caller's clip is restored.
                                graphics.setClip(x, y, width + 1, height + 1);
                                for (int column = 0; column < columns; column++) {
                                    drawSprite(sprite, instruction[10], x + column * tileWidth, y, 0);
                                    drawSprite(sprite, instruction[11], x + column * tileWidth, y + height, 0);
                                }
                                for (int row = 0; row < rows; row++) {
                                    drawSprite(sprite, instruction[12], x, y + row * tileHeight, 0);
                                    drawSprite(sprite, instruction[13], x + width, y + row * tileHeight, 0);
                                }
                                drawSprite(sprite, instruction[6], x, y, 0);
                                drawSprite(sprite, instruction[7], x + width, y, 0);
                                drawSprite(sprite, instruction[8], x + width, y + height, 0);
                                drawSprite(sprite, instruction[9], x, y + height, 0);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                            break;
                        case 37:
                            // Sets the value of the most recently registered item, so it must
                            // follow a text line that added an item.
                            itemValues[itemCount - 1] = instruction[1];
                            break;
                        case 38:
                            push(itemValues[selectedItem]);
                            break;
                        case 39:
                            setRegister(-10000000);
                            break;
                        case 40:
                            push(itemCount - 1);
                            break;
                        case 41:
                            if (pop() >= instruction[1]) {
                                nextPc = instruction[2];
                            }
                            break;
                        case 42:
                            if (pop() <= instruction[1]) {
                                nextPc = instruction[2];
                            }
                            break;
                        case 43:
                            if (visible) {
                                // Prefixes a minus sign when a second operand is present and
                                // negative.
                                activeScreen.drawString(new StringBuffer().append(new String(argCount > 1 && instruction[2] < 0 ? "-" : ""))
                                        .append(getString(instruction[1])).toString(), textX, textY, anchor);
                            }
                            break;
                        case 44:
                            textColor = instruction[1];
                            break;
                        case 45:
                            outlineColor = instruction[1];
                            break;
                        case 46:
                            push(instruction[1]);
                            break;
                        case 47:
                            stack[stackSize - 1] -= instruction[1];
                            break;
                        case 48:
                            stack[stackSize - 1] = -stack[stackSize - 1];
                            break;
                        case 49:
                            push(registers[102 + instruction[1]] >> 8);
                            break;
                        case 50:
                            setRegister(instruction[2] << 8);
                            break;
                        case 51:
                            stack[stackSize - 1] *= instruction[1];
                            break;
                        case 52:
                            if (instruction[1] != 0) {
                                // Division and remainder by zero leave the top of the stack
                                // unchanged instead of throwing.
                                stack[stackSize - 1] = stack[stackSize - 1] / instruction[1];
                            }
                            break;
                        case 53:
                            if (instruction[1] != 0) {
                                stack[stackSize - 1] = stack[stackSize - 1] % instruction[1];
                            }
                            break;
                        case 54:
                            Screen.textFlag = instruction[1] == 1;
                            break;
                        case 55:
                            if (visible) {
                                drawOverlay();
                            }
                            break;
                        case 56:
                            // Like opcode 10 but tests activeEvents, and it does not narrow the
                            // mask.
                            if ((activeEvents & instruction[1]) != 0) {
                                rawInstruction = readItems(pc);
                                processFrame();
                                System.arraycopy(instruction, 2, eventArgs, 0, argCount - 1);
                                runHandler();
                            }
                            break;
                        case 57:
                            {
                                int value = 0;
                                if (instruction[1] == 0) {
                                    // Writes the selected source value into register 66. Kind 0
                                    // reads a record field offset by 10, and kinds 5 and 6 read
                                    // the low two bits or the remaining bits of a save byte at 36
                                    // plus three per entry plus the slot.
                                    value = records[instruction[2]][instruction[3] - 10];
                                } else if (instruction[1] == 1) {
                                    value = screens[instruction[2]].getValue(3, 0);
                                } else if (instruction[1] == 2) {
                                    value = screens[instruction[2]].getValue(6, 0);
                                } else if (instruction[1] == 3) {
                                    int index = instruction[2];
                                    value = byteValues[index];
                                } else if (instruction[1] == 4) {
                                    value = records[instruction[2]][19];
                                } else if (instruction[1] == 5) {
                                    value = saveData[36 + instruction[2] * 3 + slot] & 3;
                                } else if (instruction[1] == 6) {
                                    value = saveData[36 + instruction[2] * 3 + slot] >> 2;
                                }
                                registers[66] = value;
                                break;
                            }
                        case 58:
                            screens[instruction[1]].setPalette(instruction[2]);
                            break;
                        case 59:
                            // Leaving buffered layer 2 for layer 1 first copies the offscreen
                            // buffer to the screen at the top-left corner, using anchor TOP|LEFT.
                            if (bufferImage != null && drawLayer == 2 && instruction[1] == 1) {
                                screenGraphics.drawImage(bufferImage, 0, 0, 20);
                            }
                            drawLayer = instruction[1];
                            break;
                        case 60:
                            registers[instruction[1]] = instruction[2];
                            break;
                        case 61:
                            stackSize = 0;
                            break;
                        case 62:
                            {
                                // An operand of -1 uses the selected item's value as the message
                                // number. drawTicker takes its area from operands 4 to 7 and its
                                // speed from operand 3.
                                getMessage(instruction[1] == -1 ? itemValues[selectedItem] : instruction[1]);
                                int index = 0;
                                drawTicker(getMessage(instruction[1] == -1 ? itemValues[selectedItem] : instruction[1]),
                                        instruction[4], instruction[5], instruction[6], instruction[7], instruction[3]);
                                break;
                            }
                        case 63:
                            if (visible) {
                                drawElement(instruction[1], instruction[2], instruction[3], instruction[4], instruction[5] == 1);
                            }
                            break;
                        case 64:
                            if (visible) {
                                // The two strings are joined by text entry 7 and drawn centred on
                                // x 120 using anchor HCENTER|VCENTER.
                                activeScreen.drawColoredString(new StringBuffer().append(getString(instruction[1]))
                                        .append(new String(getText(7))).append(getString(instruction[2])).toString(),
                                        120, textY, 3, textColor, outlineColor);
                            }
                            break;
                        case 66:
                            if (inputMode != 1 && selectedItem > -1) {
                                int left;
                                // The cursor sits to the right of the centred label. A label 60
                                // wide gives left 152 and x 167, and the x moves 15 further when
                                // selectedItem equals itemCount.
                                int cursorX = (left = 120 + activeScreen.textWidth(getText(instruction[1])) / 2 + 2) + 15;
                                int cursorY = textY + 1;
                                if (selectedItem == itemCount) {
                                    cursorX += 15;
                                }
                                // Redraws sprite 142 inside a 9-pixel strip to repaint behind the
                                // cursor, then resets the clip to the full 240 by 320 area.
                                graphics.setClip(left, cursorY - 4, 240 - left, 9);
                                drawSprite(142, 0, 120, 160, 0);
                                graphics.setClip(0, 0, 240, 320);
                                if (registers[68] != lineCount) {
                                    drawSpriteAt(141, 0, cursorX, cursorY);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    graphics = savedGraphics;
                    Screen.setGraphics(savedGraphics);
                }
                // A stop request drops every frame and returns at once, without restoring
                // currentBlock.
                if (stopRequested) {
                    frameTop = 0;
                    return;
                }
                pc = nextPc;
            }
            // At the end of a block the call record is unwound: return block, return pc, local
            // count, then frame size. The block switches only while still inside this call's
            // frames and when the saved block is not negative.
            int returnBlock = popFrameValue();
            if (frameTop >= baseFrame && returnBlock >= 0) {
                currentBlock = returnBlock;
            }
            pc = popFrameValue();
            int localCount = popFrameValue();
            frameTop -= localCount;
            frameSize = popFrameValue();
            frameTop -= frameSize;
        }
        currentBlock = savedBlock;
    }

    // Resolves the raw operands into the argument buffer; flagged operands are references to frame slots or registers.
    private static void processFrame() {
        int count = 0;
        // Bits from 8 upward flag which operands are references. Operand i uses bit 8 + i - 1 and
        // takes two words, a kind and an index.
        int referenceMask = rawInstruction[0] & ~0xff;
        for (int i = 1; i < rawInstruction.length; i++) {
            if ((referenceMask & 1 << i - 1 + 8) == 0) {
                push(rawInstruction[i]);
                count++;
            } else {
                if (rawInstruction[i] == 30) {
                    // Kind 30 reads a local slot. Kind 33 reads the integer part of the tween
                    // register chosen by the operand's index word.
                    push(frames[frameTop + rawInstruction[i + 1]]);
                } else if (rawInstruction[i] == 33) {
                    push(registers[102 + rawInstruction[i + 1]] >> 8);
                } else {
                    // Any other kind reads a caller argument below the count stored at frameTop -
                    // 3. With frameTop 20, a count of 2 and index 1, it reads frames[15].
                    push(frames[frameTop - 3 - frames[frameTop - 3] + rawInstruction[i + 1] - 1]);
                }
                i++;
                count++;
            }
        }
        instruction = argBuffer;
        argCount = count;
        // Values were pushed in order, so popping fills the buffer from the last slot down,
        // leaving the first operand at index 1 and the stack as it was.
        for (; count > 0; count--) {
            instruction[count] = pop();
        }
    }

    // Draws a text line that scrolls horizontally when it is wider than the given area.
    private static void drawTicker(byte[] text, int left, int right, int top, int height, int speed) {
        int width = right - left;
        int fontHeight = tickerScreen.getFontHeight() + 2;
        graphics.setClip(0, 0, 240, 320);
        tickerScreen.setPalette(5);
        // A full or forced redraw resets the position sentinel and requests both the background
        // band and the text again.
        if (fullRedraw || forceDraw) {
            tickerPos = -10000000;
            renderFlags |= 0x6000;
        }
        if (tickerPos == -10000000) {
            tickerWidth = tickerScreen.textWidth(text);
            tickerImage = null;
            // Text wider than the area gets a 20-pixel gap so repeated scrolls stay apart.
            if (tickerWidth > width) {
                renderFlags |= 0x4000;
                tickerWidth += 20;
            }
        }
        // The band is painted when the text overflows or a band repaint is pending. A scrolling
        // caption clears the pending flag here, because its band is painted every frame.
        if (height > 0 && (tickerWidth > width || (renderFlags & 0x4000) != 0)) {
            graphics.setColor(5920295);
            graphics.fillRect(0, top + 1, 240, height - 2);
            graphics.setColor(16777215);
            graphics.drawRect(-1, top, 242, height - 1);
            if (tickerWidth > width) {
                renderFlags &= ~0x4000;
            }
        }
        if ((renderFlags & 0x2000) != 0) {
            int textAnchor;
            // Text that fits is drawn once at the centre and its request flag cleared. Positions
            // are fixed-point values with 8 fraction bits.
            if (tickerWidth <= width) {
                renderFlags &= ~0x2000;
                tickerPos = left + (width >> 1) << 8;
                textAnchor = 3;
            } else {
                textAnchor = 6;
                // The scrolling text is rendered once into an offscreen image, with both graphics
                // targets redirected and then restored, so later frames only blit it.
                if (tickerImage == null || tickerPos == -10000000) {
                    Graphics savedGraphics = graphics;
                    Graphics tickerGraphics = (tickerImage = Image.createImage(tickerWidth, fontHeight)).getGraphics();
                    Screen.graphics = tickerGraphics;
                    graphics = tickerGraphics;
                    tickerGraphics.setColor(5920295);
                    graphics.fillRect(0, 0, tickerWidth, fontHeight);
                    tickerScreen.drawText(text, 1, 1, 20);
                    Screen.graphics = savedGraphics;
                    graphics = savedGraphics;
                }
                if (tickerPos == -10000000) {
                    tickerPos = right << 8;
                } else {
                    // Frame time is clamped to 107 when it exceeds 214. Speed -30 at 50 ms gives
                    // (-30<<8)*50/1000 = -384, or 1.5 pixels to the left.
                    int delta = (speed << 8) * (frameTime > 214 ? 107 : frameTime) / 1000;
                    // The wrap test only checks whether the right edge has passed the left bound,
                    // so only negative speeds restart the scroll at the right edge.
                    if (((tickerPos += delta) >> 8) + tickerWidth < left) {
                        tickerPos = right << 8;
                    }
                }
                graphics.drawImage(tickerImage, tickerPos >> 8, top + (height >> 1), 6);
            }
            if (tickerWidth <= width) {
                // The strip behind centred text is filled only when no band was painted this
                // frame. The pending band flag is then cleared.
                if ((renderFlags & 0x4000) == 0) {
                    graphics.setColor(5920295);
                    graphics.fillRect(0, top + (height >> 1) - (fontHeight >> 1), 240, fontHeight);
                }
                renderFlags &= ~0x4000;
                tickerScreen.drawText(text, tickerPos >> 8, top + (height >> 1) + 1, textAnchor);
            }
        }
    }

    private static void setRegister(int value) {
        // Addresses the tween register named by the current instruction's first operand.
        int index = 102 + instruction[1];
        registers[index] = value;
    }
}
