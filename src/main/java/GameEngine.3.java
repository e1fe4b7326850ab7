/*
 * Draws per-unit overlays on the battle map: health bars, carrier bars, team icons and a second
 * bar. It also runs a stepwise startup loader and drives a scene and dialog system. Scenes are
 * started by selectLevel, which records them in a played list and sets each actor's script cursor,
 * and they are torn down by endLevel. Dialog text is measured by setupLevelLayout, paged and
 * scrolled by updateScroll from keysPressed, and redrawn by paintScreen only while bit 0x80 of
 * dirtyFlags is set. All shared state is static, and the drawing methods dereference clipGraphics,
 * currentSound, widgets and camera, so these must be non-null before they run.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Canvas implements Runnable {
    /**
     * Sprite indices that isNotRemoved reports as removed; only the first skippedSpriteCount
     * entries are checked, and a negative count makes every index count as removed.
     */
    private static int[] skippedSprites;
    private static int skippedSpriteCount;
    private static int[] auxValues;
    private static int[][] auxGrid;
    /**
     * Redraw bits: paintScreen repaints the dialog panel only while 0x80 is set, then clears it
     * and sets 0xC00; updateScroll sets 0xC80 and resetLevelState sets 0x6000.
     */
    private static int dirtyFlags;
    /**
     * Sprite slots by index: 3 and 11–127 are freed by unloadLevelSprites, 144–151 by
     * unloadMenuSprites, 152–158 are built during loading, and 134 plus portrait holds dialog
     * portraits.
     */
    static Screen[] widgets;
    private static Screen currentSound;
    private static Screen auxScreen;
    private static Connection engine;
    static String appProperty;
    private static String propertyKey;
    static int counterValue;
    private static long timeValue;
    private static Graphics savedGraphics;
    private static int frameCounter;
    private static int loadingStep;
    public static int touchY;
    private static int touchState;
    private static Unit[] pendingUnits;
    private static int mapX;
    private static int mapY;
    private static long lastTime;
    /**
     * Incremented on every loadStep call; steps 6 and 7 set it back to -3.
     */
    private static int loadCounter;
    private static int loadIndex;
    private static int linesPerPage;
    private static int textWidth;
    private static int textHeight;
    private static int pageHeight;
    private static int lineCount;
    static int messageId;
    private static int messagePages;
    private static int messagePage;
    private static int portraitMode;
    private static int scrollLine;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static boolean messageShown;
    private static boolean needsScrolling;
    private static int dialogY;
    private static int sceneCount;
    /**
     * sceneIds and sceneActorCounts are parallel per scene; the actors of scene k form one
     * contiguous range that starts after the actors of all earlier scenes.
     */
    private static short[] sceneIds;
    private static byte[] sceneActorCounts;
    private static boolean sceneRunning;
    /**
     * Per-actor offsets into the script data; entry actor+1 gives where actor's script ends, so
     * the table has one more entry than there are actors.
     */
    private static short[] sceneScript;
    private static byte[] scriptData;
    private static boolean[] actorActive;
    private static int[] actorParamA;
    private static byte[] actorFlags;
    private static int[] actorParamB;
    private static int[] actorScriptPos;
    private static int[] actorScriptEnd;
    private static Unit[] actorUnits;
    private static Unit[] actorLinks;
    private static int currentScene;
    private static int sceneActorCount;
    private static int sceneFirstActor;
    private static boolean sceneAlreadyPlayed;
    /**
     * Up to 128 played-scene ids, with 0 marking the first free entry; stored ids are (sceneGroup
     * << 8) + scene + 1, so the +1 keeps a real id from ever being 0.
     */
    private static short[] playedScenes;
    private static int scriptPos;
    private static int queuedCount;
    private static int queueIndex;
    private static short[] queuedPortraits;
    private static short[] queuedMessages;
    private static short portrait;
    private static Unit[] extraUnits;
    private static byte[] auxBytes;
    private static int[] auxInts;
    public static int selection;
    public static int option;
    public static int subOption;
    static boolean enabled;
    private static boolean ready;
    static int mode;
    static int[][][] animTable;
    public static final int[] lookupTable;
    static int[][] tableGrid;
    public static Unit[] units;
    public static int unitCount;
    public static Unit cursorUnit;
    /**
     * commandTypes and commandUnits are read at commandTail; commandHead != commandTail means at
     * least one entry is waiting.
     */
    private static int[] commandTypes;
    private static Unit[] commandUnits;
    private static int commandHead;
    private static int commandTail;
    static int phase;
    private static int selectedIndex;
    private static boolean[] slotFlags;
    private static int[] teamColors;
    private static int sceneGroup;
    static int team;
    private static Unit hero;
    private static Unit camera;
    static boolean firstRun;
    private static int viewHeight;
    private static boolean dialogDrawn;
    static int viewTop;
    static int viewWidth;
    static int viewBottom;
    /**
     * These three team tables are indexed by a unit's stats[3].
     */
    public static int[] teamIconFrame;
    public static int[] teamKind;
    public static int[] teamAllied;
    private static boolean introDone;
    private static boolean highlightCommands;
    public static boolean hasCursor;
    private static boolean blinkCursor;
    private static int blinkTimer;
    private static boolean blinkAlways;
    private static int highlightFlags;
    static byte[] buffer;
    static int mapWidth;
    static int mapHeight;
    /**
     * A nonzero mask marks a slot for loading in step 3 of loadStep; slot 157 is set to 0 there,
     * so it is skipped.
     */
    private static int[] spriteMasks;
    private static short[] packedShorts;
    private static int[] primaryTable;
    private static int[] secondaryTable;
    private static int[] tertiaryTable;
    private static int keysPressed;
    private static Graphics clipGraphics = null;
    static int screenMode;
    private static MIDlet midlet;
    private static InputStream resourceStream;
    private static int bytesRead;
    private static byte[][] resourceChunks;
    private static RecordStore recordStore;

    /**
     * Positions are fixed point with 8 fraction bits, and + binds tighter than >>, so the camera
     * offset is added before the shift: posX 4608 with camera.posX -1024 gives (3584 >> 8) =
     * screen x 14. Units outside 0..mapWidth << 8 or 0..mapHeight << 8 are not drawn.
     */
    private static void drawUnitHealth(Unit unit) {
        if (unit == null || !unit.isAttackCapable() || unit.posX < 0 || unit.posY < 0 || unit.posX > mapWidth << 8 || unit.posY > mapHeight << 8) {
            return;
        }
        int x = unit.posX + camera.posX >> 8;
        int y = (unit.posY + camera.posY >> 8) + viewTop;
        if (unit.loaded) {
            final int checkX = unit.posX >> 8;
            final int pulse = 0;
            int mx = x + 32 + pulse;
            final int maxHp = unit.carrier.stats[11];
            if (maxHp <= 0) {
                return;
            }
            // Carrier bar height on a 32-pixel scale: 50 health of 100 gives (50 << 5) / 100 = 16
            // pixels, filled upward from the bottom of the frame.
            int hpBarFill = (maxHp << 5) / unit.carrier.getMaxHealth();
            // keep the carrier bar inside the map horizontally
            if (checkX + 32 + 25 >= mapWidth) {
                x -= checkX + 32 - mapWidth;
                mx = x - 32;
            }
            else if (checkX - 32 - 25 < 0) {
                x += 32 - checkX - 5;
                mx = x + 32;
            }
            // The enclosing test has already shown the offset is negative, so the ternary always
            // takes its negated branch: a unit at pixel y 30 gives 30 - 54 = -24, moving the bar
            // down by 24.
            if ((unit.posY >> 8) - 42 - 12 < 0) {
                y += ((unit.posY >> 8) - 42 - 12 >= 0) ? ((unit.posY >> 8) - 42 - 12) : -((unit.posY >> 8) - 42 - 12);
            }
            drawSpriteFrame(52, 17, mx, y - 23, 0);
            // Clamp to at least 1 pixel so the fill rectangle never has zero or negative height.
            if (hpBarFill <= 0) {
                hpBarFill = 1;
            }
            clipGraphics.setColor(65280);
            clipGraphics.fillRect(mx, y - 23 + 32 - hpBarFill, 3, hpBarFill);
        }
        // Palette 8 is the blinking highlight for the cursor unit and 5 is the normal palette;
        // blinkTimer / 600 % 2 switches every 600 ticks, so 0–599 gives 8 and 600–1199 gives 5.
        currentSound.setPalette(hasCursor && unit == cursorUnit && blinkCursor && (unit.carrier != null || blinkAlways && blinkTimer > 0) && blinkTimer / 600 % 2 == 0 ? 8 : 5);
        currentSound.drawSprite(unit.getSpriteData(), x - 25, y - 42, 36);
        // A unit with an attacker shows that animated sprite; otherwise a static icon frame, 8
        // plus the team's icon frame, is drawn instead.
        if (unit.attacker != null) {
            unit.attacker.trySetAction(6 + teamIconFrame[unit.stats[3]]);
            unit.attacker.placeSprite(x - 9, y - 35);
        }
        else {
            drawSpriteFrame(52, 8 + teamIconFrame[unit.stats[3]], x - 9, y - 35, 0);
        }
        drawSpriteFrame(52, 11, x - 9, y - 40, 0);
        int hpWidth;
        // While stats[34] is positive, the bar blends from stats[33] toward stats[8] as stats[34]
        // falls from 32: with 40, 80 and 16 it shows 40 + 40 * 16 / 32 = 60.
        if (unit.stats[34] > 0) {
            hpWidth = unit.stats[8] + (unit.stats[33] - unit.stats[8]) * unit.stats[34] / 32;
        }
        else {
            hpWidth = unit.stats[33];
        }
        // Scale to the 30-pixel bar: 60 of a maximum 100 gives 18 pixels.
        hpWidth = (hpWidth * 30) / unit.getMaxHealth();
        if (hpWidth <= 0) {
            hpWidth = 1;
        }
        clipGraphics.setColor(teamAllied[unit.stats[3]] == 1 ? 3179736 : 16711680);
        clipGraphics.fillRect(x - 7, y - 38, hpWidth, 3);
        // Only units whose team has teamKind 0 and whose stats[4] is not 3 get the second bar;
        // everyone else gets frame 13 alone.
        if (teamKind[unit.stats[3]] == 0 && unit.stats[4] != 3) {
            drawSpriteFrame(52, 14, x - 9, y - 33, 0);
            // The clip narrows frame 15 to stats[7] * 3 pixels so only part of it shows, and the
            // clip is then reset to the view rectangle, which later drawing relies on.
            clipGraphics.setClip(x - 7, clipGraphics.getClipY(), unit.stats[7] * 3, clipGraphics.getClipHeight());
            drawSpriteFrame(52, 15, x - 7, y - 32, 0);
            drawSpriteFrame(52, 12, x - 7, y - 33, 0);
            clipGraphics.setClip(0, viewTop, viewWidth, viewHeight);
            drawSpriteFrame(52, 13, (x - 7) + unit.stats[7] * 3, y - 33, 0);
            // The bar flashes when the command at commandTail is of type 2 or 3 and belongs to the
            // cursor unit; bit 2 of frameCounter switches it every two frames.
            if (highlightCommands && phase == 0 && unit == cursorUnit && commandHead != commandTail
                    && (commandTypes[commandTail] == 3 || commandTypes[commandTail] == 2)
                    && cursorUnit == commandUnits[commandTail] && (frameCounter & 0x2) == 0x0) {
                clipGraphics.setColor(14548957);
            }
            else {
                clipGraphics.setColor(44800);
            }
            clipGraphics.fillRect(x - 7, y - 32, unit.getDisplayX() * 3, 3);
            // Flag bits 0x80 and 0x100 add outline boxes around the health bar and the second bar.
            if ((highlightFlags & 0x80) != 0x0) {
                drawFrameBox(x - 3 + 1 - 7, y - 3 + 1 - 38, 33, 6);
            }
            if ((highlightFlags & 0x100) != 0x0) {
                drawFrameBox(x - 3 + 1 - 7, y - 3 + 1 - 32, unit.stats[7] * 3 + 3, 6);
            }
        }
        else {
            drawSpriteFrame(52, 13, x - 9, y - 33, 0);
        }
    }

    /**
     * The cursor unit is drawn first unless a touch is held in the y band 235–305. Short-circuit
     * evaluation reads cursorUnit.stats only when hasCursor is true. Other units are drawn if
     * their team differs from the cursor unit's, if they are loaded, or if stats[9] is 1.
     */
    private static void drawUnits() {
        if (hasCursor && (touchState != 1 || (touchState == 1 && (touchY < 235 || touchY > 305)))) {
            drawUnitHealth(cursorUnit);
        }
        for (int i = 0; i < unitCount; ++i) {
            if ((units[i] != cursorUnit || !hasCursor) && (hasCursor && cursorUnit.stats[3] != units[i].stats[3] || units[i].loaded || units[i].stats[9] == 1)) {
                drawUnitHealth(units[i]);
            }
        }
    }

    /**
     * Stores the cell and places the hero at its fixed-point centre, as the free cursor does, so
     * x = 3 and y = 3 give hero posX 28672 and posY 14336.
     */
    private static void setMapPosition(int x, int y) {
        hero.posX = (x << 13) + 4096;
        hero.posY = (y << 12) + 2048;
        mapX = x;
        mapY = y;
    }

    // Runs one step of the startup loading sequence.
    private static void loadStep() {
        ++loadCounter;
        // Step 0 reads the chunk table from "/1" only when resourceChunks is still null: a count
        // byte, then a size byte and that many bytes per chunk. The previous resourceStream is
        // kept and put back afterwards. Each of the 18 sound loads has its own try, so one failure
        // does not stop the rest.
        if (loadingStep == 0) {
            savedGraphics = clipGraphics;
            appProperty = ((MIDlet) GloftPZSF.instance).getAppProperty(propertyKey);
            try {
                final String ifn = "/1";
                if (resourceChunks == null) {
                    final InputStream is = resourceStream;
                    final int isPos = bytesRead;
                    resourceStream = openResource(ifn);
                    final int chunkCount = readByte();
                    resourceChunks = new byte[chunkCount][];
                    for (int i = 0; i < chunkCount; ++i) {
                        final int size = readByte();
                        resourceChunks[i] = new byte[size];
                        readInto(resourceChunks[i], 0, size);
                    }
                    try {
                        resourceStream.close();
                    }
                    catch (Exception ex) {}
                    resourceStream = is;
                    bytesRead = isPos;
                }
                SoundManager.initialize(18);
            }
            catch (Exception ex2) {}
            for (int j = 0; j < 18; ++j) {
                try {
                    SoundManager.loadSound("/9", j);
                }
                catch (Exception ex3) {}
            }
            releaseResources();
        }
        else if (loadingStep == 2) {
            // Marks slots 152–155 for loading and clears 157 so step 3 skips it; slot 156 keeps
            // whatever mask it already had.
            loadLevel("/7");
            loadIndex = 152;
            spriteMasks[152] = 268435455;
            spriteMasks[153] = 268435455;
            spriteMasks[154] = 268435455;
            spriteMasks[155] = 268435455;
            spriteMasks[157] = 0;
        }
        else if (loadingStep == 3) {
            // Builds one slot per call from chunk loadIndex - 152, so slot 154 reads chunk 2;
            // slots that already exist or have a zero mask are skipped, and loadingStep is
            // decremented while slots remain.
            if (loadIndex < 158) {
                if (widgets[loadIndex] == null && spriteMasks[loadIndex] != 0) {
                    (widgets[loadIndex] = new Screen()).loadData(readBytes(loadIndex - 152), 0);
                }
                ++loadIndex;
                --loadingStep;
                return;
            }
            // Once slot 157 is done, the chunks are released and loadIndex is reset to 152, ready
            // for step 5.
            releaseResources();
            loadIndex = 152;
        }
        else if (loadingStep == 4) {
            initScene();
        }
        else if (loadingStep == 5) {
            // Visits slots 152–158 one per call and sets every item of each existing, non-removed
            // slot to (0, -1, -1) before laying it out again.
            if (loadIndex < 159) {
                final Screen wdg = widgets[loadIndex];
                if (wdg != null && isNotRemoved(loadIndex)) {
                    for (int k = 0; k < wdg.itemCount; ++k) {
                        wdg.setItem(k, 0, -1, -1);
                    }
                    wdg.layoutItems();
                }
                ++loadIndex;
                --loadingStep;
            }
        }
        else if (loadingStep == 6) {
            // The camera and hero are created here and published to Unit's static fields; the
            // drawing code and setMapPosition need both.
            Unit.viewOrigin = (camera = new Unit());
            Unit.lastSelected = (hero = new Unit(1, new int[] { 0 }, 52, 0, 0, -1));
            loadCounter = -3;
        }
        else if (loadingStep == 7) {
            loadCounter = -3;
            triggerAction(11);
        }
        else if (loadingStep == 8) {
            setGameState(17);
        }
    }

    /**
     * Loads the lookup tables from "/11" and frees the loaded chunks afterwards.
     */
    private static void loadTables() {
        loadLevel("/11");
        primaryTable = (int[]) loadObject(6, 1);
        final byte[] temp = readBytes(5);
        // Chunk 5 is read as little-endian 16-bit values, so bytes 0x34, 0x12 give 0x1234; an odd
        // trailing byte is ignored because the count is length >> 1.
        final int count = temp.length >> 1;
        int index = 0;
        packedShorts = new short[count];
        for (int i = 0; i < count; ++i) {
            packedShorts[i] = (short)((temp[index++] & 0xFF) + ((temp[index++] & 0xFF) << 8));
        }
        secondaryTable = (int[]) loadObject(7, 1);
        tertiaryTable = (int[]) loadObject(8, 1);
        releaseResources();
    }

    private static void unloadLevelSprites() {
        // Each slot is disposed and then set to null, so a second call finds nothing to free.
        for (int menu = 11; menu < 128; ++menu) {
            if (widgets[menu] != null) {
                widgets[menu].dispose();
                widgets[menu] = null;
            }
        }
        if (widgets[3] != null) {
            widgets[3].dispose();
            widgets[3] = null;
        }
    }

    private static void unloadMenuSprites() {
        for (int menu = 144; menu < 152; ++menu) {
            if (widgets[menu] != null) {
                widgets[menu].dispose();
                widgets[menu] = null;
            }
        }
    }

    /**
     * Bar length is 240 * percent / maxPercent, capped at 240, so 3 of 8 gives 90; maxPercent must
     * be nonzero. The slot-154 marker sits at the end of the filled part.
     */
    private static void drawProgressBar(final int percent, final int maxPercent) {
        clipGraphics.setColor(-1);
        clipGraphics.drawRect(-1, 267, 241, 15);
        clipGraphics.setColor(-16777216);
        clipGraphics.drawRect(-1, 268, 241, 13);
        clipGraphics.setColor(-16777216);
        clipGraphics.fillRect(-1, 269, 241, 12);
        int size = 240 * percent / maxPercent;
        if (size > 240) {
            size = 240;
        }
        int color = -44800;
        // Screen mode 10 colours the bar with the current team's colour instead of the default.
        if (screenMode == 10) {
            color = teamColors[team];
        }
        clipGraphics.setColor(color);
        clipGraphics.fillRect(0, 269, size, 12);
        if (widgets[154] != null) {
            drawSpriteFrame(154, 0, size, 267, 0);
        }
    }

    /**
     * Linear scan over the first skippedSpriteCount entries.
     */
    private static boolean isNotRemoved(final int index) {
        if (skippedSpriteCount < 0) {
            return false;
        }
        for (int i = 0; i < skippedSpriteCount; ++i) {
            if (index == skippedSprites[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fields are set before setupLevelLayout because it reads messageId, messageShown, portrait
     * and needsScrolling. viewHeight drops to 226 to make room for the panel at y 251, and
     * resetLevelState puts it back to 295.
     */
    private static void enterState(int id, int count, int portraitIndex, boolean notify, boolean shown, boolean scroll) {
        if (notify) {
            if (isModeTwo() && !checkDifficulty()) {
                engine.sendPair((byte)4, (byte)1);
            }
            setGameState2(1);
        }
        messageId = id;
        messagePages = 1;
        messagePage = 0;
        portraitMode = portraitIndex;
        portrait = (short) portraitIndex;
        messageShown = shown;
        needsScrolling = scroll;
        dialogY = 251;
        viewHeight = 226;
        setupLevelLayout();
        resetInput(3);
    }

    private static void resetLevelState() {
        // A negative messageId makes paintScreen return at once, which hides the dialog.
        messageId = -1;
        viewHeight = 295;
        dirtyFlags |= 0x6000;
    }

    /**
     * Text width is 234 minus the portrait width, so a portrait must be loaded when one is shown.
     * Example with font height 12 and spacing 2, messageShown false and scrolling on: height 71 -
     * 16 - 2 - 6 - 14 = 33, lines (33 + 2) / 14 = 2, pageHeight 2 * 14 - 2 = 26.
     */
    private static void setupLevelLayout() {
        scrollLine = 0;
        canScrollUp = false;
        canScrollDown = false;
        int portraitWidth = 0;
        if (messageShown && portrait != -1) {
            portraitWidth = widgets[134 + portrait].getFrameWidth(0);
        }
        textWidth = 234 - portraitWidth;
        textHeight = 71 - (messageShown ? 0 : (4 + currentSound.getFontHeight())) - 2 - 6;
        currentSound.setScroll(0);
        final byte[] data = loadFrameData(messageId);
        lineCount = currentSound.layoutText(data, 6, textWidth, textHeight);
        // A trial draw decides whether to scroll: text that does not finish, or that ends up
        // taller than the box, turns scrolling on, and scrolling then takes 14 pixels for the
        // arrows.
        if (!needsScrolling) {
            currentSound.drawText(data, 0, data.length, 6, textWidth, textHeight);
            if (!currentSound.isFinished() || Screen.lastTextHeight > textHeight) {
                needsScrolling = true;
            }
        }
        if (needsScrolling) {
            textHeight -= 14;
        }
        linesPerPage = (textHeight + currentSound.getSpacing()) / (currentSound.getFontHeight() + currentSound.getSpacing());
        pageHeight = linesPerPage * (currentSound.getFontHeight() + currentSound.getSpacing()) - currentSound.getSpacing();
    }

    /**
     * Marks the panel dirty so paintScreen redraws it. Keys in 0x14020 move to the next page and
     * close the dialog after the last one; 0x404 scrolls up and 0x900 scrolls down.
     */
    private static void updateScroll() {
        if (isModeTwo() && checkDifficulty()) {
            return;
        }
        dirtyFlags |= 0xC80;
        if ((keysPressed & 0x14020) != 0x0) {
            ++messagePage;
            scrollLine = 0;
            canScrollUp = false;
            canScrollDown = false;
            if (messagePage >= messagePages) {
                if (isModeTwo() && !checkDifficulty()) {
                    engine.sendPair((byte)4, (byte)0);
                }
                resetLevelState();
                setGameState2(0);
                resetInput(3);
                return;
            }
        }
        if ((keysPressed & 0x404) != 0x0 && scrollLine > 0) {
            if (scrollLine % linesPerPage != 0) {
                ++scrollLine;
            }
            scrollLine -= linesPerPage;
            if (scrollLine == 0) {
                canScrollUp = false;
            }
        }
        // Scrolling down is only possible after paintScreen finds unfinished text, and each step
        // clears canScrollDown until the next repaint.
        if ((keysPressed & 0x900) != 0x0 && canScrollDown) {
            canScrollUp = true;
            canScrollDown = false;
            scrollLine += linesPerPage;
            if (lineCount - scrollLine == 1) {
                --scrollLine;
            }
        }
    }

    /**
     * The panel and text are drawn only while bit 0x80 of dirtyFlags is set, but the portrait is
     * drawn on every call, anchored at x 240.
     */
    private static void paintScreen() {
        if (messageId < 0 || messagePages <= 0) {
            return;
        }
        dialogDrawn = true;
        clipGraphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 0x80) != 0x0) {
            drawPanelFrame(-5, dialogY, 250, 71);
            if (phase == 1) {
                currentSound.setPalette(5);
                currentSound.drawSprite(loadFrameData(163), 3 + (textWidth >> 1), dialogY + 71 - 4, 33);
            }
            if (canScrollUp) {
                if (needsScrolling) {
                    drawSpriteFrame(152, 12, 120, dialogY + 3 + 7, 0);
                }
            }
            currentSound.setPalette(5);
            currentSound.setScroll(scrollLine);
            // Each page is drawn from frame messageId + messagePage, so the pages of one message
            // use consecutive ids.
            currentSound.drawScrolling(loadFrameData(messageId + messagePage), 3, dialogY + 3 + 1 + (needsScrolling ? 7 : 0) + (textHeight >> 1), 6, textWidth, pageHeight);
            if (!currentSound.isFinished()) {
                canScrollDown = true;
            }
            if (canScrollDown) {
                if (needsScrolling) {
                    drawSpriteFrame(152, 11, 120, dialogY + 71 - 3 - (messageShown ? 0 : (4 + currentSound.getFontHeight())) - 7, 0);
                }
            }
            // Clears the repaint bit and sets 0xC00.
            dirtyFlags = ((dirtyFlags &= ~0x80) | 0xC00);
        }
        if (portrait != -1) {
            clipGraphics.setClip(0, 0, 240, 320);
            if (widgets[134 + portrait] != null) {
                drawSpriteFrame(134 + portrait, 0, 240, dialogY + (messageShown ? 70 : 0), 0);
            }
        }
    }

    /**
     * Draws a filled panel at the given y and height, placed at x -5 with width 250.
     */
    private static void drawPanelFrame(final int x, final int y, final int width, final int height) {
        drawPanel(-5, y, 250, height, false);
    }

    /**
     * Draws three outlines, each inset 1 pixel from the one before; when useCacheColor is true the
     * background fill is skipped.
     */
    private static void drawPanel(final int x, final int y, final int currentWidth, final int height, final boolean useCacheColor) {
        if (!useCacheColor) {
            clipGraphics.setColor(3878678);
            clipGraphics.fillRect(x, y, currentWidth, height);
        }
        clipGraphics.setColor(5920295);
        clipGraphics.drawRect(x, y, currentWidth, height);
        clipGraphics.setColor(13158798);
        clipGraphics.drawRect(x + 1, y + 1, currentWidth - 2, height - 2);
        clipGraphics.setColor(9079629);
        clipGraphics.drawRect(x + 2, y + 2, currentWidth - 4, height - 4);
    }

    /**
     * Reads a little-endian 16-bit value and advances scriptPos by 2; there is no bounds check, so
     * reading past the end throws.
     */
    private static short readShort() {
        return (short)((scriptData[scriptPos++] & 0xFF) | ((scriptData[scriptPos++] & 0xFF) << 8));
    }

    /**
     * Sends command 23 to the actor's unit before dropping both references.
     */
    private static void clearSlot(final int index) {
        actorActive[index] = false;
        final Unit unit = actorUnits[index];
        if (unit != null) {
            unit.executeCommand(23, -1, -1);
        }
        actorUnits[index] = null;
        actorLinks[index] = null;
    }

    /**
     * Finds the scene whose id equals slot and returns false if there is none. The played-id check
     * stops at the first 0 entry, so ids are packed from the start of the list; with sceneGroup 2
     * and scene 3 the id is 516. When all 128 entries are full, the scene is not recorded.
     */
    static boolean selectLevel(final int slot) {
        for (int i = 0; i < sceneCount; ++i) {
            if (sceneIds[i] == slot) {
                final int scene = i;
                setGameState2(110);
                selectedIndex = -1;
                sceneAlreadyPlayed = false;
                int selIndex = (sceneGroup << 8) + scene + 1;
                for (int j = 0; j < 128 && playedScenes[j] != 0 && !sceneAlreadyPlayed; ++j) {
                    if (selIndex == playedScenes[j]) {
                        sceneAlreadyPlayed = true;
                    }
                }
                if (!sceneAlreadyPlayed) {
                    int free;
                    for (free = 0; free < 128 && playedScenes[free] != 0; ++free) {}
                    if (free < 128) {
                        playedScenes[free] = (short)selIndex;
                    }
                }
                viewTop = 25;
                viewBottom = 295;
                portrait = -1;
                resetLevelState();
                queuedCount = 0;
                for (int j = 0; j < 20; ++j) {
                    queuedPortraits[j] = -1;
                }
                currentScene = scene;
                // The first actor is the sum of earlier scenes' counts: counts {2, 3, 1} with
                // scene 2 give 5.
                int first = 0;
                for (int j = 0; j < scene; ++j) {
                    first += sceneActorCounts[j];
                }
                sceneFirstActor = first;
                sceneActorCount = sceneActorCounts[scene];
                for (int j = 0; j < sceneActorCount; ++j) {
                    final int actor = sceneFirstActor + j;
                    clearSlot(actor);
                    actorActive[actor] = true;
                    actorParamA[actor] = -1;
                    actorParamB[actor] = -1;
                    actorScriptEnd[actor] = sceneScript[actor + 1];
                    // Each actor's cursor starts 4 bytes past its offset in sceneScript, which
                    // skips that many header bytes.
                    int start = sceneScript[actor] + 2;
                    start += 2;
                    actorScriptPos[actor] = start;
                    actorFlags[actor] &= ~2;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scene 0 on the first run sets introDone. The hero and every actor of the scene get command
     * 23 and the actor slots are cleared.
     */
    private static void endLevel() {
        if (firstRun && currentScene == 0) {
            introDone = true;
        }
        highlightFlags = 0;
        sceneRunning = false;
        currentScene = -1;
        portrait = -1;
        resetLevelState();
        queuedCount = 0;
        hero.executeCommand(23, -1, -1);
        for (int i = 0; i < sceneActorCount; ++i) {
            clearSlot(sceneFirstActor + i);
        }
        for (int i = 0; i < 5; ++i) {
            if (pendingUnits[i] != null && pendingUnits[i + 5].state == 3) {
                pendingUnits[i] = null;
            }
        }
        setGameState2(111);
    }

    /**
     * Shows the queued message at queueIndex and does nothing once the queue is used up;
     * queueIndex is not advanced here. portraitMode is 0 only when the queued portrait equals the
     * hero's typeId.
     */
    private static void advanceTrack() {
        if (queueIndex >= queuedCount) {
            return;
        }
        messageId = queuedMessages[queueIndex];
        portrait = queuedPortraits[queueIndex];
        setupLevelLayout();
        viewHeight = 226;
        portraitMode = -1;
        if (portrait == hero.typeId) {
            portraitMode = 0;
        }
        if (portraitMode > 6) {
            portraitMode = -1;
        }
        messagePages = 1;
        messagePage = 0;
    }

}
