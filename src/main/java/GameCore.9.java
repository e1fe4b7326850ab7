/*
 * Renders a tile map for a two-team turn-based battle on a Canvas and tracks that battle's
 * per-turn state in static fields. Map tiles and the actors on them are drawn into a 224 by 224
 * background buffer that wraps around (7 columns of 32 pixels by 14 rows of 16 pixels). The buffer
 * is then copied to the screen in up to four clipped pieces, following a camera kept in 8.8 fixed
 * point. The turn code resets team arrays and flags, sums each team's hit points from its units
 * and compares them with a snapshot. It then decides whether the game is idle enough for a turn to
 * end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
    /**
     * Bit set shared with other code: this file ORs in 2 or 4 when team 0 or team 1 hit points
     * changed, and 0x10 when a reinforcement is added.
     */
    public static int updateFlags;
    public static SpriteSet[] spriteSets;
    public static Connection connection;
    public static int levelNumber;
    public static String statusText;
    public static String titleText;
    public static int gameMode;
    public static boolean paused;
    public static int frameCount;
    public static int keyCode;
    public static Graphics bufferGraphics;
    public static int keyStates;
    public static int busyCount;
    public static int cursorX;
    public static int cursorY;
    public static int phase;
    public static Actor focusActor;
    public static Actor[] actors;
    public static int versusMode;
    public static long startTime;
    public static byte[] levelData;
    public static byte[] saveData;
    public static int menuIndex;
    public static boolean clickEnabled;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    /**
     * Mutable per-session state shared by every static method below; no method here synchronizes
     * on it.
     */
    public static byte[] mapFlags;
    public static Actor[] units;
    public static int unitCount;
    public static Actor selectedUnit;
    public static boolean animating;
    public static Actor camera;
    public static int eventId;
    public static boolean battleOver;
    public static boolean reinforcementsLocked;
    public static boolean introSkipped;
    public static int scrollPixelX;
    public static int scrollPixelY;
    public static int viewTileX;
    public static int viewTileY;
    public static int bufferTileX;
    public static int bufferTileY;
    public static int viewHeight;
    public static Actor pendingActor;
    public static int viewTop;
    public static int viewportWidth;
    public static int viewportHeight;
    public static int[] teamTypes;
    public static int[] teamControllers;
    public static int[] teamSelections;
    /**
     * Indexed by team number taken from a unit's stats[3], so that stat must be 0 or 1 for
     * computeTeamHp to stay in bounds.
     */
    public static int[] teamHp;
    public static int[] lastTeamHp;
    public static int[] teamScores;
    public static int[] reinforcements;
    public static int[] teamStyles;
    public static int currentTeam;
    public static boolean turnFinished;
    public static int turnStep;
    public static long turnTime;
    public static boolean actionChosen;
    public static boolean remoteTurn;
    public static boolean actionLocked;
    public static boolean turnActive;
    public static boolean hpAnimating;
    public static boolean moveShown;
    public static boolean attackShown;
    public static boolean skillUsed;
    public static boolean canAct;
    public static boolean localTurn;
    public static boolean dialogShown;
    public static int[] turnOrder;
    public static int startingTeam;
    public static int reinforcementCalls;
    public static int hpChangeDelay;
    public static int effectTimer;
    public static int pendingMessage;
    public static boolean messageActive;
    public static int selectedSkill;
    public static boolean skillMenuOpen;
    public static byte[] tileIndices;
    public static byte[] tileFlips;
    public static int mapTileWidth;
    public static int mapTileHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int tileCount;
    public static boolean targetShown;
    public static int targetIndex;
    public static boolean targetLocked;
    public static int menuState;
    public static boolean retreatRequested;
    public static boolean surrenderRequested;
    public static boolean moveDone;
    public static boolean attackDone;
    public static boolean resultShown;
    public static boolean resultConfirmed;
    /**
     * Per-cell actor lists: gridHeads[cell] is the first node, gridNext[node] the following one,
     * -1 ends a list, and gridActors[node] is that node's actor.
     */
    public static Actor[] gridActors;
    public static short[] gridNext;
    public static short[] gridHeads;
    public static Actor[] visibleActors;
    public static int visibleCount;
    /**
     * Incremented once per redrawTiles call and stored on each actor collected, so an actor linked
     * into several cells is collected only once per pass.
     */
    public static int paintPass;
    public static Actor[] sceneActors;
    public static int sceneActorCount;
    public static int effectActorCount;
    public static Actor[] effectActors;
    /**
     * Camera position in 64-pixel blocks, refreshed by updateCamera2 when the camera crosses a
     * block edge.
     */
    public static int cameraBlockX;
    public static int cameraBlockY;
    public static Graphics screenGraphics = null;

    // Redraws a block of map tiles, and the actors standing on them, into the wrapping background buffer.
    private static void redrawTiles(int tileX, int tileY, int width, int height) {
        if (width > 0 && height > 0) {
            int left = tileX > 0 ? tileX : 0;
            int top = tileY > 0 ? tileY : 0;
            int right = left + width;
            int bottom = top + height;
            if (left < viewTileX) {
                left = viewTileX;
            }
            if (right > viewTileX + 7) {
                right = viewTileX + 7;
            }
            if (top < viewTileY) {
                top = viewTileY;
            }
            if (bottom > viewTileY + 14) {
                bottom = viewTileY + 14;
            }
            if (left < right && top < bottom) {
                if (left + width > mapTileWidth) {
                    width = mapTileWidth - left;
                }
                if (top + height > mapTileHeight) {
                    height = mapTileHeight - top;
                }
                // Collect every actor linked into the covered cells, walking cell by cell and
                // jumping to the next map row at the end of each row.
                visibleCount = 0;
                paintPass++;
                int cell = left + top * mapTileWidth;
                int row = 0;
                while (row < height) {
                    int column = 0;
                    while (column < width) {
                        for (short node = gridHeads[cell]; node != -1; node = gridNext[node]) {
                            if (gridActors[node].paintStamp != paintPass) {
                                gridActors[node].paintStamp = paintPass;
                                visibleActors[visibleCount++] = gridActors[node];
                            }
                        }
                        column++;
                        cell++;
                    }
                    row++;
                    cell += mapTileWidth - width;
                }
                // Actors are ordered by sortByDepth before painting, so their paint order follows
                // it.
                sortByDepth(visibleActors, visibleCount);
                bufferGraphics.setClip(0, 0, 224, 224);
                beginTileDraw();
                screenGraphics.setClip(0, 0, 224, 224);
                int rowStart = top * mapTileWidth;
                int bufferX = (left + (bufferTileX - viewTileX)) % 7 * 32;
                int bufferY = (top + (bufferTileY - viewTileY)) % 14 * 16;
                // A single column or a single row, as when scrolling exposes one edge strip, takes
                // a one-dimensional loop. Any other shape is drawn column by column. In each loop
                // the buffer coordinate drops by 224 when it passes the buffer edge.
                if (width == 1) {
                    int y = bufferY;
                    for (int ty = top; ty < bottom; ty++) {
                        if (y >= 224) {
                            y -= 224;
                        }
                        drawTile(left + rowStart, bufferX, y);
                        rowStart += mapTileWidth;
                        y += 16;
                    }
                } else if (height == 1) {
                    int x = bufferX;
                    for (int tx = left; tx < right; tx++) {
                        if (x >= 224) {
                            x -= 224;
                        }
                        drawTile(tx + rowStart, x, bufferY);
                        x += 32;
                    }
                } else {
                    int x = bufferX;
                    for (int tx = left; tx < right; tx++) {
                        if (x >= 224) {
                            x -= 224;
                        }
                        int cellRow = rowStart;
                        int y = bufferY;
                        for (int ty = top; ty < bottom; ty++) {
                            if (y >= 224) {
                                y -= 224;
                            }
                            drawTile(tx + cellRow, x, y);
                            cellRow += mapTileWidth;
                            y += 16;
                        }
                        x += 32;
                    }
                }
                // Buffer slot range of the region. lastColumn not greater than firstColumn means
                // it wraps past column 6. For example, firstColumn 5 and lastColumn 2 split into
                // slots 5 to 6 and 0 to 1.
                int firstColumn = (left + bufferTileX - viewTileX) % 7;
                int lastColumn = (right - 1 + bufferTileX - viewTileX) % 7 + 1;
                int firstRow = (top + bufferTileY - viewTileY) % 14;
                int lastRow = (bottom - 1 + bufferTileY - viewTileY) % 14 + 1;
                // The region may wrap around the buffer edges, so paint it in up to four pieces
                if (firstColumn < lastColumn) {
                    if (firstRow < lastRow) {
                        paintActorsInBuffer(firstColumn, firstRow, lastColumn - firstColumn, lastRow - firstRow);
                    } else {
                        paintActorsInBuffer(firstColumn, firstRow, lastColumn - firstColumn, 14 - firstRow);
                        paintActorsInBuffer(firstColumn, 0, lastColumn - firstColumn, lastRow);
                    }
                } else if (firstRow < lastRow) {
                    paintActorsInBuffer(firstColumn, firstRow, 7 - firstColumn, lastRow - firstRow);
                    paintActorsInBuffer(0, firstRow, lastColumn, lastRow - firstRow);
                } else {
                    paintActorsInBuffer(firstColumn, firstRow, 7 - firstColumn, 14 - firstRow);
                    paintActorsInBuffer(firstColumn, 0, 7 - firstColumn, lastRow);
                    paintActorsInBuffer(0, firstRow, lastColumn, 14 - firstRow);
                    paintActorsInBuffer(0, 0, lastColumn, lastRow);
                }
                endTileDraw();
            }
        }
    }

    /**
     * Paints all collected actors with the buffer clipped to one slot rectangle, so the parts of
     * actors outside the redrawn tiles stay untouched. Slots left of bufferTileX (or above
     * bufferTileY) belong to the wrapped side, so the tile offset is moved back by a full buffer
     * width (7) or height (14).
     */
    private static void paintActorsInBuffer(int column, int row, int columns, int rows) {
        int offsetTilesX = bufferTileX - viewTileX;
        if (column < bufferTileX) {
            offsetTilesX -= 7;
        }
        int offsetTilesY = bufferTileY - viewTileY;
        if (row < bufferTileY) {
            offsetTilesY -= 14;
        }
        bufferGraphics.setClip(column * 32, row * 16, columns * 32, rows * 16);
        // Both origins reduce to the tile offset in pixels: in the y term, 6400 is 25 shifted left
        // by 8, so subtracting it inside the shift and adding 25 after cancel out.
        int originX = ((offsetTilesX * 32 << 8) - 0 >> 8) + 0;
        int originY = ((offsetTilesY * 16 << 8) - 6400 >> 8) + 25;
        for (int index = 0; index < visibleCount; index++) {
            spriteSets[visibleActors[index].spriteSetIndex].setVariant(visibleActors[index].variant);
            // Actor positions are 8.8 fixed point, so the difference from the actor's own origin
            // is shifted right by 8 to get pixels.
            visibleActors[index].paint(originX + (visibleActors[index].x - visibleActors[index].originX >> 8),
                    originY + (visibleActors[index].y - visibleActors[index].originY >> 8));
        }
    }

    /**
     * Draws one map cell at buffer position x, y; cell indexes outside 0 to tileCount - 1 are
     * skipped. The tile number is the low 7 bits of tileIndices. Flip bit 1 moves the draw anchor
     * right by one tile width and bit 2 down by one tile height before drawSprite receives the
     * flip value.
     */
    private static void drawTile(int cell, int x, int y) {
        if (cell >= 0 && cell < tileCount) {
            int tile = tileIndices[cell] & 0x7f;
            bufferGraphics.setClip(x, y, 32, 16);
            int flip = tileFlips[cell] & 3;
            if ((flip & 1) != 0) {
                x += 32;
            }
            if ((flip & 2) != 0) {
                y += 16;
            }
            drawSprite(3, tile, x, y, flip);
        }
    }

    /**
     * Snaps the camera to whole pixels and clamps it. Camera values are negated pixel offsets in
     * 8.8 fixed point, allowed from 0 down to -(mapPixelWidth - viewportWidth) << 8. For example,
     * a 320-pixel map in a 176-pixel view gives a limit of -36864, and x = -10000 masks to -10240,
     * a left edge of 40 pixels in block 0. Scene actors are then refreshed and the level is
     * painted and copied to the screen.
     */
    private static void updateCamera2() {
        camera.x &= ~0xFF;
        camera.y &= ~0xFF;

        int _maxX = -(((mapPixelWidth - viewportWidth) << 8));
        int _maxY = -(((mapPixelHeight - viewportHeight) << 8));

        if (camera.x > 0)
            camera.x = 0;
        if (camera.x < _maxX)
            camera.x = _maxX;

        if (camera.y > 0)
            camera.y = 0;
        if (camera.y < _maxY)
            camera.y = _maxY;

        // Negating and shifting turns the camera value back into the map pixel at the top-left of
        // the view.
        int _left = -(camera.x >> 8);
        int _top = -(camera.y >> 8);

        int _x = _left / 64;
        int _y = _top / 64;
        if (_x != cameraBlockX || _y != cameraBlockY) {
            cameraBlockX = _x;
            cameraBlockY = _y;
        }

        for (int i = 0; i < sceneActorCount; i++)
            sceneActors[i].refresh();

        try {
            paintLevel(_left, _top);

            PaintLevelBR();
        } catch (Exception e) {
            reportError(e, "PaintLevel(BB)");
        }

        // The clip is left on the play area, 176 pixels wide from y 25 down viewHeight pixels, for
        // whatever draws after this.
        screenGraphics.setClip(0, 25, 176, viewHeight);
    }

    // Copies the wrapping background buffer to the screen, split where it wraps.
    private static void PaintLevelBR() {
        int _w = bufferTileX * 32;
        int _h = bufferTileY * 16;
        int _offX = (bufferTileX - viewTileX) * 32 + scrollPixelX;
        int _offY = (bufferTileY - viewTileY) * 16 + scrollPixelY;

        if (_offX > 224)
            _offX -= 224;
        if (_offY > 224)
            _offY -= 224;

        // After the negation below, each flag is true unless the offset is at least the matching
        // bufferTile position in pixels and also beyond the fixed threshold. When true, that axis
        // is copied in one piece instead of two.
        boolean _fulWidth = _offX >= _w && _offX > 48;
        boolean _fulHeight = _offY >= _h && _offY > (224 - viewHeight);

        _fulWidth = !_fulWidth;
        _fulHeight = !_fulHeight;

        if (_fulWidth) {
            int _img = 0;
            int _posY = 25;

            if (_fulHeight) {
                _img = 0;
                _posY = 25;
                PaintLevelBR_C(_img, _posY, 176, viewHeight, 0 - _offX, 25 - _offY);
            } else {
                int _h1 = (224 - _offY);
                int _h2 = viewHeight - _h1;

                _img = 0;
                _posY = 25;
                PaintLevelBR_C(_img, _posY, 176, _h1, 0 - _offX, 25 - _offY);

                _img = 0;
                _posY = 25 + _h1;
                PaintLevelBR_C(_img, _posY, 176, _h2, 0 - _offX, 25 + _h1);
            }
        } else {
            if (_fulHeight) {
                int _w1 = (224 - _offX);
                int _w2 = 176 - _w1;
                int _img = 0;
                int _posY = 25;

                PaintLevelBR_C(_img, _posY, _w1, viewHeight, 0 - _offX, 25 - _offY);

                _img = 0 + _w1;
                _posY = 25;
                PaintLevelBR_C(_img, _posY, _w2, viewHeight, 0 + _w1, 25 - _offY);
            } else {
                int _w1 = (224 - _offX);
                int _w2 = 176 - _w1;

                int _h1 = (224 - _offY);
                int _h2 = viewHeight - _h1;

                int _img = 0;
                int _posY = 25;
                PaintLevelBR_C(_img, _posY, _w1, _h1, 0 - _offX, 25 - _offY);

                _img = 0 + _w1;
                _posY = 25;
                PaintLevelBR_C(_img, _posY, _w2, _h1, 0 + _w1, 25 - _offY);

                _img = 0;
                _posY = 25 + _h1;
                PaintLevelBR_C(_img, _posY, _w1, _h2, 0 - _offX, 25 + _h1);

                _img = 0 + _w1;
                _posY = 25 + _h1;
                PaintLevelBR_C(_img, _posY, _w2, _h2, 0 + _w1, 25 + _h1);
            }
        }
    }

    /**
     * Clips the screen to one piece and draws the whole background buffer at tx, ty, so only the
     * part inside the clip shows.
     */
    private static void PaintLevelBR_C(int x, int y, int w, int h, int tx, int ty) {
        screenGraphics.setClip(x, y, w, h);

        drawBackgroundAt(tx, ty);
    }

    /**
     * Gives the battle fresh per-team arrays of size 2 and clears every turn flag. Team 1 gets
     * controller 1 in a single-player game and 0 in versus, and localTurn is true when the current
     * team's controller is 0. Teams start with no selection (-1), and the style is 0 for a team
     * type of 0 and 1 for any other type.
     */
    private static void initTurnState() {
        teamControllers = new int[2];
        teamSelections = new int[2];
        teamHp = new int[2];
        lastTeamHp = new int[2];
        teamScores = new int[2];
        reinforcements = new int[2];
        teamStyles = new int[2];
        turnActive = true;

        for (int i = 0; i < 2; i++) {
            teamSelections[i] = -1;
        }

        teamControllers[0] = 0;
        teamControllers[1] = versusMode == 0 ? 1 : 0;

        teamStyles[0] = teamTypes[0] == 0 ? 0 : 1;
        teamStyles[1] = teamTypes[1] == 0 ? 0 : 1;
        // Versus games start with startingTeam and then advance it, 0 then 1 then back to 0, so
        // successive versus battles switch who moves first.
        currentTeam = versusMode == 0 ? 0 : startingTeam;
        // In versus games the starting team alternates
        if (versusMode != 0) {
            startingTeam++;
            if (startingTeam >= 2)
                startingTeam = 0;
        }
        turnStep = 0;
        turnFinished = false;
        hpChangeDelay = -1;
        skillUsed = false;
        selectedSkill = 0;

        remoteTurn = versusMode != 0;
        actionLocked = false;
        actionChosen = false;
        moveDone = false;
        attackDone = false;
        targetShown = false;
        hpAnimating = false;
        moveShown = false;
        attackShown = false;
        targetIndex = -1;
        targetLocked = false;
        menuState = 12;
        resultShown = false;
        battleOver = false;
        canAct = true;
        dialogShown = false;
        localTurn = teamControllers[currentTeam] == 0;
        reinforcementCalls = 0;
        retreatRequested = false;
        skillMenuOpen = false;
        surrenderRequested = false;
        resultConfirmed = false;
    }

    /**
     * Drops the team arrays; every method here that indexes them needs initTurnState to run again
     * first.
     */
    private static void releaseTurnArrays() {
        teamTypes = null;
        teamControllers = null;
        teamSelections = null;
        teamHp = null;
        lastTeamHp = null;
        teamScores = null;
        reinforcements = null;
        turnOrder = null;
    }

    /**
     * In a network game with a connection, the host plays team 0 and the other side team 1.
     * Otherwise the first team with controller 0 is returned, falling back to 0.
     */
    private static int getActiveTeam() {
        if (isNetworkGame() && connection != null) {
            if (connection.isHost())
                return 0;
            return 1;
        }

        for (int i = 0; i < 2; i++)
            if (teamControllers[i] == 0) {
                return i;
            }

        return 0;
    }

    /**
     * Ids of 10 or more are reduced by 10 first, so 0 and 10 give the same result. Ids other than
     * 0, 1 and 2 after that give -1.
     */
    public static int getTeamNameId(int id) {
        if (id >= 10)
            id -= 10;

        if (id == 0)
            return 575;
        else if (id == 1)
            return 605;
        else if (id == 2)
            return 635;

        return -1;
    }

    /**
     * Adds a reinforcement for team is only when fewer than two have been added since the last
     * initTurnState, reinforcements are not locked and phase is outside 4 to 8. The current turn
     * must also be local, unless gameMode is 3. The call counter still grows when the team's count
     * is already at the cap of 6, as the cap is applied after incrementing.
     */
    public static void addReinforcement(int is) {
        if (reinforcementCalls >= 2 || reinforcementsLocked || (phase >= 4 && phase <= 8)) {
            return;
        }

        if (localTurn == false && gameMode != 3)
            return;

        reinforcements[is]++;
        reinforcementCalls++;
        updateFlags |= 0x10;

        if (reinforcements[is] > 6)
            reinforcements[is] = 6;
    }

    /**
     * Records team hit points and each unit's stats[8] into stats[33], and zeroes stats[34], as
     * the baseline updateHpChanges compares against.
     */
    private static void snapshotTeamHp() {
        System.arraycopy(teamHp, 0, lastTeamHp, 0, 2);
        for (int i = 0; i < unitCount; i++) {
            units[i].stats[33] = units[i].stats[8];
            units[i].stats[34] = 0;
        }
    }

    /**
     * Sums stats[8] of living units into the slot of their team, stats[3]; dead units count as
     * zero.
     */
    public static final void computeTeamHp() {
        for (int i = 0; i < 2; i++)
            teamHp[i] = 0;

        for (int i = 0; i < unitCount; i++) {
            if (units[i].isAlive()) {
                int n = units[i].stats[3];
                teamHp[n] += units[i].stats[8];
            }
        }
    }

    /**
     * Runs only for a local turn with a chosen action that is neither locked nor mid-animation,
     * and never for a spectator in a network game. It flags the selected unit with 0x4000 and
     * starts event 100, whose arguments depend on the current team's style in versus play. Clicks
     * are disabled while the message is up.
     */
    private static void confirmSend() {
        if (isNetworkGame() && isSpectating())
            return;

        if (localTurn && actionChosen && !actionLocked && !animating) {
            selectedUnit.setFlag(0x4000);
            if (isVersus())
                startEvent(100, 77 + teamStyles[currentTeam], 0, teamStyles[currentTeam] == 0 ? 1 : 4, 1, 122);
            else
                startEvent(100, 5, 0, 2, 1, 122);
            clickEnabled = false;
            messageActive = true;
            dialogShown = true;
        }
    }

    public static boolean isVersus() {
        if (versusMode != 0)
            return true;

        return false;
    }

    /**
     * A unit whose stats[34] is negative, or zero with stats[8] differing from its snapshot in
     * stats[33], restarts a 32-count display in stats[34]. Flag 32768 marks a unit whose display
     * would start above the top of the view. While any unit's count is nonzero the method returns
     * early with hpAnimating set. Otherwise the first team whose total differs from lastTeamHp
     * sets its update bit and a delay of 130.
     */
    public static final void updateHpChanges() {
        hpAnimating = false;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].stats[34] < 0 || units[i].stats[34] == 0 && units[i].stats[8] != units[i].stats[33]) {
                units[i].stats[34] = 32;
                if (toScreen(units[i].y) - 30 - 45 - viewTop < 0) {
                    units[i].setFlag(32768);
                } else {
                    units[i].clearFlag(32768);
                }
            }
            if (units[i].stats[34] != 0) {
                hpAnimating = true;
            }
        }
        hpChangeDelay = -1;
        if (hpAnimating) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            // Once the battle is over the snapshot is synced first, so no team-change bit is
            // raised.
            if (battleOver) {
                lastTeamHp[i] = teamHp[i];
            }
            if (teamHp[i] != lastTeamHp[i]) {
                updateFlags |= i == 0 ? 2 : 4;
                hpChangeDelay = 130;
                return;
            }
        }
    }

    /**
     * Counts units of team n whose isAlive result equals bCheckSuspend, leaving out any with
     * stats[4] equal to 2. Passing false therefore counts the dead ones.
     */
    public static final int countUnits(int n, boolean bCheckSuspend) {
        int r = 0;

        for (int i = 0; i < unitCount; i++)
            if (units[i].stats[3] == n && units[i].isAlive() == bCheckSuspend && units[i].stats[4] != 2) {
                r++;
            }

        return r;
    }

    // Returns the only team that still has living units, -1 if several do, -2 if none do.
    public static final int getSurvivingTeam() {
        int _ta = -2;

        for (int i = 0; i < unitCount; i++) {
            if (units[i].isAlive()) {
                int n = units[i].stats[3];

                if (_ta >= 0 && n != _ta) {
                    return -1;
                }
                _ta = n;
            }
        }

        return _ta;
    }

    /**
     * Not idle while busyCount is positive, an actor is pending, or an effect actor of type 14
     * still has a positive stats[34]. The same holds for any effect actor with a flag from mask
     * 1384. During an event, a type 16 scene actor with stats[1] of 35 or more also blocks, except
     * one at 37 already flagged 64. A finished single-player battle is idle at once. Otherwise hit
     * point displays, the change delay and effectTimer must all be done, and animation must have
     * stopped when checkAnimating is true.
     */
    private static boolean isIdle(boolean checkAnimating) {
        if (busyCount > 0) {
            return false;
        }
        if (pendingActor != null) {
            return false;
        }
        for (int i = 0; i < effectActorCount; i++) {
            if (effectActors[i].type == 14 && effectActors[i].stats[34] > 0) {
                return false;
            }
            if (effectActors[i].hasFlag(1384)) {
                return false;
            }
        }
        if (eventId != -1) {
            for (int i = 0; i < sceneActorCount; i++) {
                if (sceneActors[i].type == 16 && sceneActors[i].stats[1] >= 35
                        && (sceneActors[i].stats[1] != 37 || !sceneActors[i].hasFlag(64))) {
                    return false;
                }
            }
        }
        if (!isVersus() && battleOver) {
            return true;
        }
        if (!hpAnimating && hpChangeDelay <= 0 && effectTimer < 0 && (!checkAnimating || !animating)) {
            return true;
        }
        return false;
    }

    /**
     * A finished battle whose result is confirmed may always end. A finished single-player battle
     * waits only for idleness. Otherwise a queued message blocks, as does a turn clock between
     * 45000 and 48000. A turn that is not local also waits until 3000 have passed, unless the
     * intro was skipped.
     */
    private static boolean canFinishTurn() {
        if (battleOver && resultConfirmed) {
            return true;
        }
        if (battleOver && !isVersus()) {
            return isIdle(true);
        }
        if (pendingMessage >= 0) {
            return false;
        }
        if (turnTime >= 45000L && turnTime <= 48000L) {
            return false;
        }
        if (!localTurn && turnTime < 3000L && !introSkipped) {
            return false;
        }
        return isIdle(true);
    }
}
