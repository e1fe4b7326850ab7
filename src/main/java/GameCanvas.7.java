/*
 * Runs a two-team, turn-based battle on a grid map and draws its status overlays. Each actor keeps
 * its numbers in its attrs array, and team totals are rebuilt from those arrays. After each
 * action, updateAfterAction refreshes HP and waits for isIdle to report that movement, markers,
 * popups and HP bars have settled. It then queues reaction messages and either lets the player
 * keep acting or calls tryEndTurn, which resets per-turn state, passes the turn to the other
 * controller slot and checks for a winner. Resources are read as little-endian int arrays through
 * the shared cursor readPos. All state is static, so the battle arrays must exist before these
 * methods run and are nulled again by releaseBattleData.
 */
import com.samsung.util.AudioClip;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// MIDP game engine.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static int[][] gridData;
    /**
     * Bits set here: 1 when a turn ends, 2 or 4 when team 0 or team 1's HP bar changes, and 0x10
     * when power points change.
     */
    private static int dirtyFlags;
    private static SpriteSheet[] sprites;
    private static SpriteSheet smallFont;
    private static SpriteSheet font;
    private static String statusText;
    static int gameMode;
    private static boolean paused;
    private static long lastFrameTime;
    private static long frameStart;
    private static long elapsedTime;
    private static long lastTick;
    private static Exception lastError;
    private static boolean running;
    private static int frameCounter;
    private static int loadProgress;
    public static int currentScreen;
    public static int previousScreen;
    public static int menuState;
    private static Actor focusActor;
    private static long timerStart;
    private static long timerEnd;
    private static Actor[] effects;
    private static int[] effectTimers;
    private static int[] effectTypes;
    static int[][] mapData;
    private static boolean speechPending;
    public static int selectedIndex;
    static boolean soundEnabled;
    private static boolean attackMade;
    private static boolean messagesMuted;
    static int kills;
    static int hits;
    static int actionsUsed;
    static int[][] unitStats;
    static int[][][] animData;
    public static final int[] valueTable;
    private static short[] shortData;
    private static byte[] flagBytes;
    public static byte[] saveData;
    public static Actor[] actors;
    public static int actorCount;
    private static int targetIndex;
    public static Actor selectedActor;
    public static Actor hoverActor;
    public static Actor[] actorSlots;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static long startTime;
    private static int[] moveLog;
    private static Actor[] targetList;
    private static Actor[] candidateList;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathCost;
    private static int[] pathDir;
    public static int[] reachable;
    /**
     * Counts animations queued during the turn; tryEndTurn proceeds only once finishedAnimations
     * has caught up to this value.
     */
    private static int queuedAnimations;
    private static int finishedAnimations;
    private static boolean menuOpen;
    private static boolean waitingForInput;
    static boolean attackConfirmed;
    private static boolean demoMode;
    static int pendingEvents;
    private static boolean[] chapterUnlocked;
    private static int[] unlockedStages;
    private static int[] stageCounts;
    private static int[] firstStage;
    private static int stageIndex;
    static int chapterIndex;
    private static Actor cursor;
    private static int eventId;
    private static int eventStep;
    private static long eventTimer;
    private static int eventCounter;
    private static boolean scriptedTurn;
    private static boolean tutorialActive;
    static boolean finalStage;
    static boolean actionTaken;
    private static Actor movingActor;
    static int viewOffsetY;
    public static int[] teamColors;
    /**
     * A value of 0 marks a human-controlled team; playerTurn and findHumanPlayer both test for 0.
     */
    public static int[] controllers;
    private static int[] teamScores;
    private static int[] teamHp;
    private static int[] shownTeamHp;
    private static int[] maxTeamHp;
    /**
     * Per-team counters that gainPower keeps between 0 and 6.
     */
    private static int[] powerPoints;
    public static int[] teamPalettes;
    /**
     * Either 0 or 1; tryEndTurn wraps it back to 0 after 1.
     */
    public static int currentTeam;
    private static boolean endingTurn;
    public static int turnScore;
    /**
     * Reset to 0 at every turn change and compared against the 3000 and 45000–48000 limits in
     * canEndTurn.
     */
    private static long turnTime;
    public static boolean autoPlay;
    private static boolean hpChanging;
    /**
     * When it reaches 0, updateAfterAction runs its one-time scoring step and then sets it to -1
     * so that step cannot repeat.
     */
    private static int finishCountdown;
    private static boolean moveDone;
    private static boolean canAct;
    public static boolean playerTurn;
    private static int chapterTotal;
    private static boolean attackDone;
    private static int[] turnOrder;
    private static int powerGainedThisTurn;
    private static Actor turnIndicator;
    private static int hpBarTimer;
    private static int popupTimer;
    private static int speechTimer;
    private static Actor lastTarget;
    public static Actor targetActor;
    private static int targetSlot;
    private static int[] candidates;
    private static int candidateCount;
    public static boolean lastAttackMade;
    public static int streakCount;
    private static int lockedTarget;
    private static boolean victoryShown;
    static byte[] progressBytes;
    static int mapSize;
    /**
     * Read cursor shared by every readArray call, including nested ones, so elements are consumed
     * strictly in file order.
     */
    private static int readPos;
    private static int[] spriteRefs;
    private static boolean bonusAvailable;
    private static Actor[] objects;
    private static int objectCount;
    static int markerCount;
    static Actor[] markers;
    static byte[] stageData;
    private static AudioClip[] clips;
    private static Graphics graphics = null;
    private static InputStream resourceStream;

    /**
     * Returns the first team whose controller is 0. If neither team is human-controlled, it still
     * returns 0.
     */
    private static int findHumanPlayer() {
        for (int i1 = 0; i1 < 2; i1++) {
            if (controllers[i1] == 0) {
                return i1;
            }
        }
        return 0;
    }

    /**
     * Values 10 and above map to the same ids as 0–2. For example, 11 becomes 1 and yields 569;
     * anything else yields -1.
     */
    public static int getTypeTextId(int i1) {
        switch (i1 >= 10 ? i1 - 10 : i1) {
            case 0:
                return 539;
            case 1:
                return 569;
            case 2:
                return 599;
            default:
                return -1;
        }
    }

    // At most two points per turn, capped at six per team.
    public static void gainPower(int i1, int i2) {
        // Power is granted only outside the tutorial, when menuState is outside 4..8, and on a
        // player turn or in gameMode 3.
        if (powerGainedThisTurn < 2 && !tutorialActive && (menuState < 4 || menuState > 8) && (playerTurn || gameMode == 3)) {
            powerPoints[i1]++;
            powerGainedThisTurn++;
            dirtyFlags |= 0x10;
            // The clamp runs after the per-turn count has been incremented, so a gain attempted at
            // 6 still uses up one of the two per-turn gains.
            if (powerPoints[i1] > 6) {
                powerPoints[i1] = 6;
            }
            return;
        }
    }

    /**
     * Makes the shown HP match the real HP with no animation: the team bars copy teamHp, and each
     * actor's attrs[33] snapshot copies attrs[8] while its popup timer attrs[34] is cleared.
     */
    private static void syncDisplayedHp() {
        System.arraycopy(teamHp, 0, shownTeamHp, 0, 2);
        for (int i1 = 0; i1 < actorCount; i1++) {
            actors[i1].attrs[33] = actors[i1].attrs[8];
            actors[i1].attrs[34] = 0;
        }
    }

    /**
     * Only living actors count. attrs[3] is the team index, so it must be 0 or 1 or the array
     * write fails.
     */
    public static final void sumTeamHp() {
        for (int i1 = 0; i1 < 2; i1++) {
            teamHp[i1] = 0;
        }
        for (int i1 = 0; i1 < actorCount; i1++) {
            if (actors[i1].isAlive()) {
                teamHp[actors[i1].attrs[3]] += actors[i1].attrs[8];
            }
        }
    }

    /**
     * Starts a 15-step popup for any actor whose timer is negative, or whose timer is 0 while
     * attrs[8] differs from its attrs[33] snapshot. hpChanging stays true while any popup timer is
     * nonzero.
     */
    public static final void updateHpChanges() {
        hpChanging = false;
        for (int i1 = 0; i1 < actorCount; i1++) {
            if (actors[i1].attrs[34] < 0 || actors[i1].attrs[34] == 0 && actors[i1].attrs[8] != actors[i1].attrs[33]) {
                actors[i1].attrs[34] = 15;
                // Show the popup below the actor when there is no room above it.
                if (toScreenY(actors[i1].y) - 15 - 15 - viewOffsetY < 0) {
                    actors[i1].setFlag(32768);
                } else {
                    actors[i1].clearFlag(32768);
                }
            }
            if (actors[i1].attrs[34] != 0) {
                hpChanging = true;
            }
        }
        // The team HP bar starts animating only after every popup has finished. It then gets a
        // timer of 130 and is marked dirty for the first team whose shown HP lags behind.
        hpBarTimer = -1;
        if (hpChanging) {
            return;
        }
        for (int i1 = 0; i1 < 2; i1++) {
            if (teamHp[i1] != shownTeamHp[i1]) {
                dirtyFlags |= i1 == 0 ? 2 : 4;
                hpBarTimer = 130;
                return;
            }
        }
    }

    /**
     * Counts team i1's actors whose alive state equals z1, so passing false counts the dead;
     * actors with attrs[4] equal to 2 are never counted.
     */
    public static final int countUnits(int i1, boolean z1) {
        int i2 = 0;
        for (int i3 = 0; i3 < actorCount; i3++) {
            if (actors[i3].attrs[3] == i1 && actors[i3].isAlive() == z1 && actors[i3].attrs[4] != 2) {
                i2++;
            }
        }
        return i2;
    }

    // Team of the surviving actors, -1 if more than one team is alive, -2 if none is.
    public static final int getSurvivingTeam() {
        int i1 = -2;
        for (int i2 = 0; i2 < actorCount; i2++) {
            if (actors[i2].isAlive()) {
                // For example, if the living actors belong to teams 0, 0 and 1, the loop returns
                // -1 at the third actor.
                if (i1 >= 0 && actors[i2].attrs[3] != i1) {
                    return -1;
                }
                i1 = actors[i2].attrs[3];
            }
        }
        return i1;
    }

    /**
     * Returns false while any of these hold: an actor is moving, a type-14 marker still has a
     * popup timer, a marker reports flag 1384, or an event is running and a type-16 object with
     * attrs[1] of 34 or more is still busy (attrs[1] 36 counts as busy only without flag 64).
     */
    private static boolean isIdle(boolean z1) {
        if (movingActor != null) {
            return false;
        }
        for (int i1 = 0; i1 < markerCount; i1++) {
            if (markers[i1].type == 14 && markers[i1].attrs[34] > 0) {
                return false;
            }
            if (markers[i1].hasFlag(1384)) {
                return false;
            }
        }
        if (eventId != -1) {
            for (int i1 = 0; i1 < objectCount; i1++) {
                if (objects[i1].type == 16 && objects[i1].attrs[1] >= 34 && (objects[i1].attrs[1] != 36 || !objects[i1].hasFlag(64))) {
                    return false;
                }
            }
        }
        // Scripted turns skip the HP, popup and input checks.
        if (scriptedTurn) {
            return true;
        }
        // When z1 is true, the method also waits for waitingForInput to clear.
        if (!hpChanging && hpBarTimer <= 0 && popupTimer < 0 && (!z1 || !waitingForInput)) {
            return true;
        }
        return false;
    }

    /**
     * A scripted turn only needs to be idle. Otherwise the turn cannot end while speech is
     * showing, while the turn clock is in the 45000–48000 window, or during the first 3000 of a
     * computer turn unless this is the final stage.
     */
    private static boolean canEndTurn() {
        if (scriptedTurn) {
            return isIdle(true);
        }
        if (speechTimer >= 0) {
            return false;
        }
        if (turnTime >= 45000L && turnTime <= 48000L) {
            return false;
        }
        if (!playerTurn && turnTime < 3000L && !finalStage) {
            return false;
        }
        return isIdle(true);
    }

    private static void sumChapterValues() {
        chapterTotal = 0;
        for (int i1 = 0; i1 < stageCounts[chapterIndex]; i1++) {
            // The shift binds looser than the addition, so each stage occupies 4 bytes from offset
            // 142; stage 3, for example, is read at 142 + 12 = 154.
            chapterTotal += readInt(stageData, 142 + (i1 + firstStage[chapterIndex] << 2));
        }
    }

    /**
     * Returns true only when the turn actually passed to the other team. The HP refresh and the
     * expiry of timed actors happen even when it returns false.
     */
    private static boolean tryEndTurn() {
        endingTurn = true;
        sumTeamHp();
        updateHpChanges();
        // An actor flagged 512 whose turnsLeft has reached 0 is deactivated before the end-of-turn
        // checks run.
        for (int i1 = 0; i1 < actorCount; i1++) {
            if (actors[i1].hasFlag(512) && actors[i1].turnsLeft == 0) {
                actors[i1].setActive(false);
                updateActor(actors[i1]);
            }
        }
        if (finishedAnimations == queuedAnimations && canEndTurn()) {
            // Pending events block the turn change even after every idle check has passed.
            if (pendingEvents != 0) {
                return false;
            }
            powerGainedThisTurn = 0;
            movingActor = null;
            if (!playerTurn) {
                // At the end of a computer turn, the streak resets if the attack outcome differs
                // from the previous one. Otherwise it counts up and wraps at 4; for example, a
                // streak of 3 with the same outcome becomes 4 and then 0.
                if (streakCount > 0 && lastAttackMade != attackMade) {
                    streakCount = 0;
                } else if (++streakCount >= 4) {
                    streakCount = 0;
                }
                lastAttackMade = attackMade;
            }
            if (++currentTeam >= 2) {
                currentTeam = 0;
            }
            // playerTurn still describes the team that is finishing its turn here; it is
            // recomputed further down.
            if (playerTurn) {
                cursor.flags &= ~0x40000;
            } else {
                cursor.flags |= 0x40000;
                turnIndicator.setAnimation(0);
            }
            turnTime = 0L;
            for (int i1 = 0; i1 < actorCount; i1++) {
                // attrs[17] is refilled each turn from column 7 of the stats row for the unit type
                // attrs[1].
                actors[i1].attrs[17] = unitStats[actors[i1].attrs[1]][7];
                actors[i1].turnsLeft--;
                actors[i1].attrs[44]--;
                // attrs[43] is cleared only on the exact step where attrs[44] reaches 0. Later
                // decrements take attrs[44] negative without clearing it again.
                if (actors[i1].attrs[44] == 0) {
                    actors[i1].attrs[43] = 0;
                }
            }
            turnScore = 0;
            selectedActor.clearFlag(16384);
            selectedActor.clearFlag(8192);
            resetActor(selectedActor);
            targetIndex = -1;
            targetActor = null;
            hoverActor = null;
            lastTarget = null;
            attackConfirmed = false;
            eventStep = 0;
            eventTimer = 0L;
            eventId = -1;
            eventCounter = 0;
            scriptedTurn = false;
            attackDone = false;
            moveDone = false;
            canAct = true;
            actionTaken = false;
            // playerTurn is recomputed before startTurn so that startTurn and the later calls see
            // the side now moving.
            playerTurn = controllers[currentTeam] == 0;
            finishedAnimations = 0;
            queuedAnimations = 0;
            dirtyFlags |= 1;
            startTurn();
            clearSelection();
            setPhase(2);
            syncDisplayedHp();
            refreshView();
            moveLog = new int[50];
            int survivingTeam;
            // The battle ends when one team or no team remains. It counts as won only when the
            // surviving team is human-controlled, so a -2 result always ends as a loss.
            if ((survivingTeam = getSurvivingTeam()) >= 0 || survivingTeam == -2) {
                endBattle(survivingTeam != -2 && controllers[survivingTeam] == 0, survivingTeam);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when control stays with the current team or the turn has passed, and false
     * while the game is still busy or tryEndTurn declines.
     */
    public static final boolean updateAfterAction() {
        endingTurn = false;
        sumTeamHp();
        updateHpChanges();
        if (finishCountdown == 0) {
            finishCountdown = -1;
            // The shift applies to the whole sum, so the turn clock moves halfway toward 45000;
            // for example, 3000 becomes 24000.
            turnTime = 45000L + turnTime >> 1;
            if (gameMode != 0) {
                // Averages the actor's attrs[7] with turnScore, rounding up; for example, 5 and 2
                // give 4.
                turnScore = selectedActor.attrs[7] + turnScore + 1 >> 1;
            }
            if (!playerTurn) {
                setPhase(2);
            }
        }
        // Nothing below runs until isIdle(false) reports that the game has settled, so callers
        // must keep calling this method every frame.
        if (!isIdle(false)) {
            return false;
        }
        // speechPending is consumed whether or not any message is queued.
        if (speechPending && !scriptedTurn) {
            if (!playerTurn && !messagesMuted) {
                if (attackMade) {
                    int i1 = 0;
                    addMessage(100, 609 + randomInt(0, 4));
                    speechTimer = 1500;
                }
            } else if (!messagesMuted) {
                if (attackMade) {
                    addMessage(75, 600);
                    addMessage(30, 606);
                }
                if (hits > 1 && hits < 5) {
                    addMessage(90, 604);
                    addMessage(10, 606);
                }
                if (actionsUsed == 2 && kills > 0) {
                    addMessage(100, 607);
                }
                // stageData[10 + chapterIndex] is a per-chapter limit that actionsUsed is compared
                // against.
                if (attackMade && actionsUsed < stageData[10 + chapterIndex]) {
                    addMessage(70, 602);
                    addMessage(30, 603);
                }
                if (hits > 5) {
                    addMessage(90, 605);
                    addMessage(10, 606);
                }
            }
            speechPending = false;
        } else {
            speechPending = false;
        }
        int survivingTeam = getSurvivingTeam();
        // While the countdown is still positive and both teams are alive, the selected actor stops
        // acting and the turn stays open.
        if (finishCountdown > 0 && selectedActor.isAlive() && survivingTeam == -1) {
            victoryShown = false;
            canAct = false;
            setPhase(2);
            refreshView();
            return true;
        }
        // survivingTeam must be exactly -1 here. The player keeps control while the selected actor
        // has moves left, unless autoplay is on or a scripted turn has finished its animations.
        if (selectedActor.remainingMoves() > 0 && playerTurn && survivingTeam < 0 && survivingTeam != -2 && !autoPlay && selectedActor.isAlive() && (!scriptedTurn || finishedAnimations != queuedAnimations)) {
            setPhase(2);
            centerOn(selectedActor.x, selectedActor.y);
            return true;
        }
        return tryEndTurn();
    }

    /**
     * Draws frame i1 of sheet 49 at (i2, i3) and places the text 5 pixels right of it and 1 pixel
     * up.
     */
    private static void drawLabel(int i1, int i2, int i3, String s1) {
        drawFrame(49, i1, i2, i3, 0);
        font.drawString(s1, i2 + 5, i3 - 1, 6);
    }

    // Moves the shown team HP towards the real value and returns the bar length (0..45).
    private static int animateHpBar(int i1) {
        int i2;
        if (hpBarTimer > 0) {
            int i3;
            // Each call moves the shown value by (2 × max) / 45, and it never overshoots the real
            // value; with a max of 450 the step is 20.
            if ((i3 = (maxTeamHp[i1] << 1) / 45) == 0 && shownTeamHp[i1] != teamHp[i1]) {
                i3 = shownTeamHp[i1] > teamHp[i1] ? 1 : -1;
            }
            if (shownTeamHp[i1] > teamHp[i1]) {
                shownTeamHp[i1] -= i3;
                if (shownTeamHp[i1] < teamHp[i1]) {
                    shownTeamHp[i1] = teamHp[i1];
                }
            } else {
                shownTeamHp[i1] += i3;
                if (shownTeamHp[i1] > teamHp[i1]) {
                    shownTeamHp[i1] = teamHp[i1];
                }
            }
            // For example, 100 HP out of a 450 max gives a bar length of 10. maxTeamHp must not be
            // 0.
            i2 = shownTeamHp[i1] * 45 / maxTeamHp[i1];
        } else {
            i2 = shownTeamHp[i1] * 45 / maxTeamHp[i1];
        }
        // A team with any HP left always gets at least 1 pixel; 5 out of 450 rounds to 0 and is
        // shown as 1.
        if (i2 <= 0 && shownTeamHp[i1] > 0) {
            return 1;
        }
        return i2;
    }

    private static void drawHpChangePopups() {
        for (int i1 = 0; i1 < actorCount; i1++) {
            Actor lb;
            if ((lb = actors[i1]).attrs[34] > 0) {
                // The text is the signed difference between current HP and the attrs[33] snapshot.
                // Gains get an explicit "+", while losses already carry a minus sign.
                String s1 = new StringBuffer().append("").append(lb.attrs[8] - lb.attrs[33]).toString();
                if (lb.attrs[8] - lb.attrs[33] > 0) {
                    s1 = new StringBuffer().append("+").append(s1).toString();
                }
                int a1 = font.stringWidth(s1.getBytes());
                int a2;
                if (lb.attrs[39] > 0 && (a2 = smallFont.stringWidth(getText(lb.attrs[39]))) > a1) {
                    a1 = a2;
                }
                // Half the popup width, in map units of 256 per pixel; the width is taken from the
                // number or the attrs[39] status text, whichever is wider.
                int i2 = (a1 << 8) / 2;
                int i3 = 0;
                // Keep the popup inside the map horizontally.
                if (lb.x - i2 < 0) {
                    // Shifts the popup so its left edge lands at 1280 map units. On the right side
                    // it is shifted so the right edge stops 1536 units short of the map edge.
                    i3 = -(lb.x - i2 - 1280);
                }
                if (lb.x + i2 >= mapSize << 8) {
                    i3 = (mapSize << 8) - (lb.x + i2 + 1536);
                }
                int d1 = toScreenX(lb.x + i3);
                int i4 = lb.hasFlag(32768) ? -1 : 1;
                // 15 * t / 15 is just t, so the offset is t - 30: at t = 15 the popup is 15 pixels
                // from the actor, and at t = 1 it is 29. Flag 32768 flips the direction to below
                // the actor.
                int i5 = toScreenY(lb.y) + i4 * (-30 + 15 * lb.attrs[34] / 15);
                font.setPalette(1);
                font.drawString(s1, d1, i5, 3);
                if (lb.attrs[39] > 0) {
                    smallFont.setPalette(1);
                    smallFont.drawText(getText(lb.attrs[39]), d1, i5 + font.getLineHeight(), 3);
                }
            }
        }
    }

    /**
     * Only team 0's points are drawn, as six 2 by 2 squares at x = 12, 15, … 27. Filled pips take
     * a color chosen by the current team and palette; the rest use the empty color.
     */
    private static void drawPowerPips(int i1, int i2, int i3) {
        int i4;
        if (currentTeam == 0) {
            i4 = teamPalettes[0] == 0 ? 16711680 : 3179736;
        } else {
            i4 = 12632240;
        }
        for (int i5 = 0; i5 < 6; i5++) {
            graphics.setColor(i5 >= powerPoints[0] ? 3877904 : i4);
            graphics.fillRect(12 + 3 * i5, 7, 2, 2);
        }
    }

    /**
     * On a player turn, a value below 9 makes the bar blink: style 2 on every fourth frame and 0
     * otherwise. The bar is also marked dirty so it keeps redrawing.
     */
    private static int getBarStyle(int i1, int i2) {
        if (i1 < 9 && playerTurn) {
            dirtyFlags |= i2 == 0 ? 2 : 4;
            if ((frameCounter & 3) == 0) {
                return 2;
            }
            return 0;
        }
        if (teamPalettes[i2] == 0) {
            return 0;
        }
        return 1;
    }

    // Draws arrows at the screen edge pointing to enemy actors that are out of view.
    private static void drawOffscreenMarkers() {
        if (!playerTurn) {
            return;
        }
        for (int i1 = 0; i1 < actorCount; i1++) {
            // Only living enemies inside the map bounds that isOnScreen rejects with margin -30
            // get an arrow.
            if (actors[i1].getOwner() != currentTeam && actors[i1].isAlive() && !isOnScreen(actors[i1].x, actors[i1].y, -30) && actors[i1].x >= 0
                    && actors[i1].y >= 0 && actors[i1].x <= mapSize << 8 && actors[i1].y <= mapSize << 8) {
                sprites[53].setPalette(teamPalettes[actors[i1].attrs[3]]);
                int d1 = toScreenX(actors[i1].x);
                int screenY = toScreenY(actors[i1].y);
                int i2 = 0;
                int i3 = 0;
                int i4;
                int i5;
                // Gives a bobbing offset over each 8 frames of 0, 1, 2, 4, 3, 2, 1, 0, which
                // pushes the arrow inward from the edge.
                if ((i4 = frameCounter & 7) < 3) {
                    i5 = 0 + i4;
                } else {
                    i5 = 0 + (7 - i4);
                }
                int i6;
                // Clamps the arrow into the box x 8..120, y 20..132 and picks a direction frame
                // clockwise from the top: 1 top, 2 top-right, 3 right, 4 bottom-right, 5 bottom, 6
                // bottom-left, 7 left, 8 top-left.
                if (screenY < 20) {
                    if (d1 < 8) {
                        i6 = 8;
                        d1 = 8 + i5;
                        screenY = 20 + i5;
                    } else if (d1 <= 120) {
                        i6 = 1;
                        screenY = 20 + i5;
                    } else {
                        i6 = 2;
                        d1 = 120 - i5;
                        screenY = 20 + i5;
                    }
                } else if (screenY <= 132) {
                    if (d1 < 8) {
                        i6 = 7;
                        d1 = 8 + i5;
                    } else {
                        i6 = 3;
                        d1 = 120 - i5;
                    }
                } else if (d1 < 8) {
                    i6 = 6;
                    d1 = 8 + i5;
                    screenY = 132 - i5;
                } else if (d1 <= 120) {
                    i6 = 5;
                    screenY = 132 - i5;
                } else {
                    i6 = 4;
                    d1 = 120 - i5;
                    screenY = 132 - i5;
                }
                drawFrame(53, i6, d1, screenY, 0);
            }
        }
    }

    // Picks the reachable candidate with the lowest HP, nearest first on ties.
    private static int pickWeakestTarget(Actor lb) {
        int i1 = -1;
        int i2 = 999999;
        int i3 = 999999;
        for (int i4 = 0; i4 < candidateCount; i4++) {
            int i5 = candidates[i4];
            int a1 = distance(lb.x, lb.y, actors[i5].x, actors[i5].y);
            int i6 = actors[i5].attrs[8];
            // The HP and distance comparison only decides whether a candidate beats the current
            // best; the candidate must also pass canTarget and isInRange. The result is an index
            // into actors, or -1.
            if ((i1 < 0 || i6 < i3 || i6 == i3 && a1 < i2) && lb.canTarget(actors[i5]) && lb.isInRange(actors[i5])) {
                i1 = i5;
                i2 = a1;
                i3 = i6;
            }
        }
        return i1;
    }

    /**
     * Returns the actors index of the first candidate that is in range, with no canTarget check,
     * or -1 when none is.
     */
    private static int pickFirstTarget(Actor lb) {
        for (int i1 = 0; i1 < candidateCount; i1++) {
            int i2 = candidates[i1];
            if (lb.isInRange(actors[i2])) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Ignored when slot is negative or while lockedTarget holds a value of 0 or more.
     */
    private static void selectTarget(int slot) {
        if (slot >= 0 && lockedTarget < 0) {
            targetSlot = slot;
            targetActor = actors[slot];
            return;
        }
    }

    private static boolean isWithinRange(Actor lb, Actor lb1) {
        if (lb != null && lb1 != null) {
            // Y is doubled on both sides, so vertical gaps weigh twice as much as horizontal ones.
            // The test is strict against column 3 of the attacker's stats row, and a missing actor
            // counts as in range.
            if (distance(lb.x, lb.y << 1, lb1.x, lb1.y << 1) < unitStats[lb.attrs[1]][3]) {
                return true;
            }
            return false;
        }
        return true;
    }

    static byte getHighNibble(int i1) {
        return (byte) (progressBytes[i1] >> 4 & 0xf);
    }

    private static void setHighNibble(int i1, int i2) {
        // Keeps the low four bits and stores only the low four bits of i2; for example, 0x2A set
        // to 5 becomes 0x5A.
        progressBytes[i1] = (byte) (progressBytes[i1] & 0xf | (i2 & 0xf) << 4);
    }

    /**
     * Builds a list of every unlocked stage in chapters 0–2, storing each stage number with its
     * chapter in buffers of 50 entries, then enters one chosen by randomInt.
     */
    private static void pickRandomStage() {
        int[] is = new int[50];
        int[] is1 = new int[50];
        int i1 = 0;
        for (int i2 = 0; i2 <= 2; i2++) {
            if (chapterUnlocked[i2]) {
                for (int i3 = 0; i3 < unlockedStages[i2]; i3++) {
                    is[i1] = firstStage[i2] + i3;
                    is1[i1++] = i2;
                }
            }
        }
        int pick = randomInt(0, i1);
        stageIndex = is[pick];
        chapterIndex = is1[pick];
        enterStage();
    }

    private static void drawLoadingScreen(int i1) {
        // A negative loadProgress turns the loading screen off.
        if (loadProgress < 0) {
            return;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 140);
        graphics.fillRect(0, 0, 128, 140);
        font.setPalette(0);
        font.drawString(new StringBuffer().append(new String(getText(168))).append(new String(getText(169))).toString(), 64, 111, 3);
        drawLoadingBar(loadProgress, i1);
    }

    private static void releaseTempSprites() {
        // Sheets 131 to 146 are dropped only when spriteRefs shows no reference to them.
        for (int i1 = 131; i1 < 147; i1++) {
            if (spriteRefs[i1] == 0) {
                sprites[i1] = null;
            }
        }
        System.gc();
    }

    /**
     * Afterwards, every battle method that indexes these arrays fails until they are allocated
     * again.
     */
    private static void releaseBattleData() {
        actors = null;
        actorSlots = null;
        selectedActor = null;
        moveLog = null;
        targetList = null;
        candidateList = null;
        pathX = null;
        pathY = null;
        pathCost = null;
        pathDir = null;
        reachable = null;
        teamColors = null;
        controllers = null;
        teamScores = null;
        teamHp = null;
        shownTeamHp = null;
        maxTeamHp = null;
        powerPoints = null;
        turnOrder = null;
        effects = null;
        effectTimers = null;
    }

    /**
     * Resets readPos so every resource is parsed from its first byte; i2 is the nesting depth.
     */
    private static Object loadArray(int i1, int i2) {
        byte[] bs1 = loadResource(i1);
        readPos = 0;
        return readArray(bs1, i2, false);
    }

    // Reads a little-endian length; bit 0x100000 marks a nested array of the given depth.
    private static Object readArray(byte[] bs1, int i1, boolean z1) {
        int i2;
        // Each length is four little-endian bytes. For example, 03 00 10 00 gives 0x100003, which
        // means three nested children.
        int i3 = (i2 = (bs1[readPos++] & 0xff) + ((bs1[readPos++] & 0xff) << 8) + ((bs1[readPos++] & 0xff) << 16)
                + ((bs1[readPos++] & 0xff) << 24)) & ~0x100000;
        // The flag is ignored at depth 1, so leaf arrays always read their elements directly; z1
        // selects short arrays instead of int arrays.
        if (i2 != i3 && i1 > 1) {
            Object[] os;
            if (z1) {
                if (i1 == 2) {
                    os = new short[i3][];
                } else {
                    os = new short[i3][][];
                }
            } else if (i1 == 2) {
                os = new int[i3][];
            } else {
                os = new int[i3][][];
            }
            for (int i4 = 0; i4 < i3; i4++) {
                if (z1) {
                    if (i1 == 2) {
                        ((short[][]) os)[i4] = (short[]) readArray(bs1, i1 - 1, z1);
                    } else {
                        ((short[][][]) os)[i4] = (short[][]) readArray(bs1, i1 - 1, z1);
                    }
                } else if (i1 == 2) {
                    ((int[][]) os)[i4] = (int[]) readArray(bs1, i1 - 1, z1);
                } else {
                    ((int[][][]) os)[i4] = (int[][]) readArray(bs1, i1 - 1, z1);
                }
            }
            return os;
        }
        if (z1) {
            short[] ss = new short[i3];
            for (int i4 = 0; i4 < i3; i4++) {
                // Short elements still use 4 bytes each, and only the low 16 bits are kept.
                ss[i4] = (short) ((bs1[readPos++] & 0xff) + ((bs1[readPos++] & 0xff) << 8) + ((bs1[readPos++] & 0xff) << 16)
                        + ((bs1[readPos++] & 0xff) << 24));
            }
            return ss;
        }
        int[] is = new int[i3];
        for (int i4 = 0; i4 < i3; i4++) {
            is[i4] = (bs1[readPos++] & 0xff) + ((bs1[readPos++] & 0xff) << 8) + ((bs1[readPos++] & 0xff) << 16)
                    + ((bs1[readPos++] & 0xff) << 24);
        }
        return is;
    }

    private static void enterStage() {
        // Only the stage numbered firstStage[3] counts as final, and bonusAvailable survives only
        // into that stage.
        finalStage = stageIndex == firstStage[3];
        bonusAvailable = bonusAvailable && finalStage;
        sumChapterValues();
        updateActor(cursor);
        changeState(10);
        (new byte[1])[0] = 1;
        (new byte[1])[0] = 0;
    }
}
