/*
 * Drives the game through GameHost from a fresh start in each test. @Before wipes the record
 * stores and launches the MIDlet, and @After stops it. Each test presses keys and then waits for
 * the game's state number or a named field to reach a value, so each press lands on the screen the
 * previous wait confirmed. Once there, it reads the game's fields to check the outcome.
 * savedRecord reads back the bytes the game wrote, so saving is checked without the game's own
 * loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, each from the MIDlet's start, driven by keys. */
public class JobsTest {
    GameHost game;

    @Before
    public void start() throws Exception {
        // Wiping first means every test begins with no saved progress or settings, whatever an
        // earlier test saved.
        GameHost.clearRecords();
        game = GameHost.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** The saved record, read back from the record store the game writes. */
    static byte[] savedRecord() throws Exception {
        // The first listed store is taken as the game's. Opening with false makes a missing store
        // throw rather than create an empty one. Record ids start at 1, so this is the first
        // record added.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void startShowsSoundPromptLoadingAndTitle() throws Exception {
        // State 5 is the yes/no prompt, and menus[6][2] holds the text id it asks; the pause,
        // retry and quit tests read the same slot.
        game.waitState(5);
        assertEquals("the prompt asks text 42", 42, ((int[][]) game.get("menus"))[6][2]);
        // Fire answers the sound prompt, after which the sound setting checked below is true; the
        // game passes through state 1 and then reaches the title in state 17.
        game.press(GameHost.FIRE);
        game.waitState(1);
        game.waitState(17);
        assertTrue(game.get("soundEnabled").equals(true));
        assertNotNull("the title image is loaded", game.get("splashImage"));
        assertNull(game.get("lastError"));
    }

    @Test
    public void menusLeadToTheLevelsAndLockedLevelsStayLocked() throws Exception {
        game.toMainMenu();
        // Item values of menu 0 in cursor order; RulesTest reads the same menu's header and flags.
        assertArrayEquals(new int[] {218, 219, 179, 180, 221, 181}, game.items(0));
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitState(33);
        // With no saved progress only two items show; after a won level the same menu also offers
        // 214, as progressAndSettingsAreKeptAcrossRuns checks.
        assertArrayEquals("no progress: no continue", new int[] {215, 216}, game.items(3));
        game.press(GameHost.FIRE);
        game.waitState(25);
        game.press(GameHost.FIRE);
        game.waitState(24);
        assertEquals(184, game.chosen(5));
        game.press(GameHost.DOWN);
        // Only level 184 is open on a fresh start, so Down leaves the cursor there. Item 1 of menu
        // 5 carries flag 1, the flag the won-battle test sees cleared.
        assertEquals("the cursor skips locked levels", 184, game.chosen(5));
        assertTrue((Boolean) game.call("hasItemFlag", 5, 1, 1));
        game.press(GameHost.FIRE);
        // Choosing the open level has levelIndex at 0 by the time state 10 is reached.
        game.waitState(10);
        assertEquals(0, game.getInt("levelIndex"));
    }

    @Test
    public void levelLoadPutsBothSidesOnTheMap() throws Exception {
        game.toMainMenu();
        game.startLevel();
        // Attribute 3 is the side: unit 0 is on side 0 and unit 3 on side 1. The map is 24 cells
        // wide and 48 tall.
        assertEquals(4, game.getInt("unitCount"));
        assertEquals(0, game.unit(0).attribute(3));
        assertEquals(1, game.unit(3).attribute(3));
        assertEquals(24, game.getInt("mapWidth"));
        assertEquals(48, game.getInt("mapHeight"));
        assertEquals(0, game.getInt("activeSlot"));
        assertNotNull(game.get("selectedUnit"));
        assertNull(game.get("lastError"));
    }

    @Test
    public void playerMovesAimsFiresAndCallsASpecialAttack() throws Exception {
        game.toMainMenu();
        game.startLevel();
        GameHost.UnitView unit = game.unit(0);
        // Unit y is in pixels with cells 8 pixels tall, so each Down step must add 8.
        int y = unit.y();
        // The walk's actions cross the end of the 50-slot action ring, moved there in the pause menu.
        game.press(GameHost.LEFT_SOFT);
        game.waitState(6);
        // With both ends at 47 the ring is empty at slot 47, so the walks' actions are written
        // from slot 47 on and have to wrap past slot 49 to 0.
        game.set("actionHead", 47);
        game.set("actionTail", 47);
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(4);
        Object cursor = game.get("cursorActor");
        for (int cells = 1; cells <= 3; cells++) {
            game.step(GameHost.DOWN);
            // A walk is over when the ring is empty again, with head caught up with tail.
            game.waitUntil("the unit's walk", () -> game.getInt("actionHead") == game.getInt("actionTail"));
            assertEquals(cells + " cells down", y + 8 * cells, unit.y());
            // posY is fixed point with 8 fraction bits: >> 8 gives pixels and / 8 the row. For
            // example, posY 0x2800 is pixel 40, row 5, matching unit.y() >> 3 for y 40.
            assertEquals("the cursor on the unit's cell", unit.y() >> 3, ((Integer) GameHost.get(cursor, "posY") >> 8) / 8);
        }
        assertTrue("the ring wrapped", game.getInt("actionTail") < 47);
        game.press(GameHost.FIRE);
        // The first Fire enters aiming, controlMode 1, at angle 90; the second fires at unit 2
        // below.
        game.waitField("controlMode", 1);
        assertEquals(90, game.getInt("aimAngle"));
        game.press(GameHost.FIRE);
        GameHost.UnitView enemy = game.unit(2);
        game.waitUntil("the shot's hit on the enemy below, and the attack's end", () -> enemy.attribute(8) < 100
            && !(Boolean) game.get("attacking"));
        assertEquals(1, game.getInt("shotsLeft"));
        // The cheat menu fills the special bar; the special key targets, fire calls the strike.
        game.press(GameHost.STAR, 49, 57, 55, 51);
        game.waitState(35);
        game.choose(7, 525);
        game.waitState(4);
        game.press(GameHost.STAR);
        // With a full bar, Star enters targeting, controlMode 4.
        game.waitField("controlMode", 4);
        // The cursor starts on the selected unit: the enemy is off the screen. It goes to the enemy's cell.
        for (int i = 0; i < 48 && game.getInt("cursorTileY") < enemy.y() >> 3; i++) {
            game.step(GameHost.DOWN);
        }
        for (int i = 0; i < 24 && game.getInt("cursorTileX") > enemy.x() >> 4; i++) {
            game.step(GameHost.LEFT);
        }
        int health = enemy.attribute(8);
        game.press(GameHost.FIRE);
        // dirtyFlags2[0] is already 0 right after Fire, before the strike's message is closed.
        assertEquals("the strike used the points", 0, ((int[]) game.get("dirtyFlags2"))[0]);
        // Its message shows until a key closes it; then the strike comes down.
        game.waitField("phase", 1);
        game.press(GameHost.FIRE);
        // health was read just before the strike was called, after the earlier shot's hit, so any
        // further drop is the strike's.
        game.waitUntil("the strike's hit on the enemy", () -> enemy.attribute(8) < health);
    }

    @Test
    public void computerTakesItsTurnAndGivesItBack() throws Exception {
        game.toMainMenu();
        game.startLevel();
        // Sum of the two computer units' rows; a change shows one of them moved during its turn.
        int y = game.unit(2).y() + game.unit(3).y();
        game.press(GameHost.RIGHT_SOFT);
        // Right soft in play opens a prompt, and confirming it hands activeSlot to the computer.
        game.waitState(5);
        game.press(GameHost.FIRE);
        game.waitField("activeSlot", 1);
        assertFalse((Boolean) game.get("isPlayerTurn"));
        // A one-element array lets the lambda set it. cursorSlot is polled at each check of the
        // wait, so firing counts only if it is 0 or more at one of those checks.
        boolean[] fired = {false};
        game.waitUntil("the turn back", () -> {
            fired[0] |= game.getInt("cursorSlot") >= 0;
            return game.getInt("activeSlot") == 0;
        });
        assertTrue("the computer moved", game.unit(2).y() + game.unit(3).y() != y);
        assertTrue("and fired", fired[0]);
    }

    @Test
    public void wonBattleShowsResultsSavesProgressAndUnlocksTheNextLevel() throws Exception {
        game.toMainMenu();
        game.startLevel();
        // cheat(true) wins the level at once, so levelWon holds before any key is pressed.
        game.cheat(true);
        assertTrue((Boolean) game.get("levelWon"));
        game.press(GameHost.FIRE);
        // Fire leads to the results in state 31, then the level menu in state 24.
        game.waitState(31);
        game.press(GameHost.FIRE);
        game.waitState(24);
        // Winning level 0 of campaign 0 raises its progress to 2, moves the cursor to 185 and
        // clears item 1's flag 1. Byte 191 is campaign 0's progress, in the
        // four-bytes-per-campaign layout RulesTest checks at 194 to 197 for campaign 1.
        assertEquals(2, ((int[]) game.get("campaignProgress"))[0]);
        assertEquals("the cursor is on the next level", 185, game.chosen(5));
        assertFalse((Boolean) game.call("hasItemFlag", 5, 1, 1));
        assertEquals("progress of campaign 0 saved", 2, savedRecord()[191]);
    }

    @Test
    public void pauseMenuResumesTogglesSoundRestartsAndQuits() throws Exception {
        game.toMainMenu();
        game.startLevel();
        game.press(GameHost.LEFT_SOFT);
        game.waitState(6);
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(4);
        game.press(GameHost.LEFT_SOFT);
        game.waitState(6);
        // Three Downs reach the pause menu's sound item, and Fire turns sound off.
        game.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.FIRE);
        game.waitField("soundEnabled", false);
        // Two Ups go back to restart, whose prompt asks text 43, the same text as the retry after
        // a lost level.
        game.press(GameHost.UP, GameHost.UP, GameHost.FIRE);
        game.waitState(5);
        assertEquals("restart asks text 43", 43, ((int[][]) game.get("menus"))[6][2]);
        game.press(GameHost.FIRE);
        // Confirming the restart reloads the level: state 10, then play in state 4.
        game.waitState(10);
        game.waitState(4);
        game.press(GameHost.LEFT_SOFT);
        game.waitState(6);
        game.press(GameHost.UP, GameHost.UP, GameHost.FIRE);
        game.waitState(5);
        // Confirming quit ends in state 12, the same state the help and about pages return to.
        assertEquals("quit to menu asks text 41", 41, ((int[][]) game.get("menus"))[6][2]);
        game.press(GameHost.FIRE);
        game.waitState(12);
    }

    @Test
    public void optionsToggleSoundAndTheSecondOptionAndEraseProgress() throws Exception {
        game.toMainMenu();
        // The third main-menu item opens the options in state 32.
        game.press(GameHost.DOWN, GameHost.DOWN, GameHost.FIRE);
        game.waitState(32);
        game.press(GameHost.FIRE);
        // Toggling the first option sets vibrationMode to 1 and shows item 147 in place of 146,
        // the swap RulesTest makes with replaceItemValue.
        game.waitField("vibrationMode", 1);
        assertEquals(147, game.chosen(2));
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitField("soundEnabled", false);
        // Byte 2 of the record is the sound setting, already 0 here, so the change is saved
        // without leaving the menu.
        assertEquals(0, savedRecord()[2]);
        game.press(GameHost.DOWN, GameHost.FIRE);
        // The third option asks a prompt; confirming goes to state 30 and resets vibrationMode to
        // 0, and the record's byte 0 reads 8, as in RulesTest.
        game.waitState(5);
        game.press(GameHost.FIRE);
        game.waitState(30);
        assertEquals(0, game.getInt("vibrationMode"));
        assertEquals(8, savedRecord()[0]);
        // Fire returns to the options.
        game.press(GameHost.FIRE);
        game.waitState(32);
    }

    @Test
    public void helpAndAboutPagesTurnAndGoBack() throws Exception {
        game.toMainMenu();
        game.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.FIRE);
        game.waitState(34);
        // Two Rights reach page 2.
        game.press(GameHost.RIGHT, GameHost.RIGHT);
        game.waitField("pageIndex", 2);
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(12);
        // The item after help opens the about page in state 7; text 422 carries the version
        // string.
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitState(7);
        assertTrue("the version is in text 422", new String((byte[]) game.call("getResource", 422)).contains("1.0.0"));
        game.press(GameHost.RIGHT);
        game.waitField("pageIndex", 1);
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(12);
    }

    @Test
    public void progressAndSettingsAreKeptAcrossRuns() throws Exception {
        game.toMainMenu();
        game.startLevel();
        game.cheat(true);
        game.press(GameHost.FIRE);
        game.waitState(31);
        game.press(GameHost.FIRE);
        game.waitState(24);
        // No records are cleared between this stop and the new start, so the new run loads what
        // the first one saved.
        game.stop();
        game = GameHost.start();
        game.toMainMenu();
        assertEquals(2, ((int[]) game.get("campaignProgress"))[0]);
        // musicEnabled comes back from the saved sound setting, which the first run left on.
        assertTrue("the sound setting came back", (Boolean) game.get("musicEnabled"));
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitState(33);
        // With progress saved, continue (214) heads a three-item menu.
        assertArrayEquals("continue is offered", new int[] {214, 215, 216}, game.items(3));
    }

    @Test
    public void hostPausesAndResumesTheGame() throws Exception {
        game.toMainMenu();
        game.startLevel();
        // pauseApp is called through the emulator's bridge; frameCounter must then stay the same
        // over five frames.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertTrue((Boolean) game.get("paused"));
        int frame = game.getInt("frameCounter");
        game.waitFrames(5);
        assertEquals("nothing runs while paused", frame, game.getInt("frameCounter"));
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        // showNotify is called by hand after startApp, and paused is expected false only after
        // both. The game then shows the pause menu in state 6, not play.
        game.call("showNotify");
        assertFalse((Boolean) game.get("paused"));
        game.waitState(6);
    }

    @Test
    public void quitPromptEndsTheMidlet() throws Exception {
        game.toMainMenu();
        game.press(GameHost.UP, GameHost.FIRE);
        // From the main menu, Up then Fire asks text 154.
        game.waitState(5);
        assertEquals(154, ((int[][]) game.get("menus"))[6][2]);
        game.press(GameHost.FIRE);
        // Confirming ends the MIDlet: state() reads -1 and the emulator's current MIDlet is no
        // longer this one.
        GameHost.waitEnded();
        assertEquals(-1, game.state());
        assertNotSame("the host took the MIDlet down", game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void quickBattleThenARandomStageAfterAWin() throws Exception {
        game.toMainMenu();
        game.press(GameHost.FIRE);
        // Fire on the first main-menu item skips the level menus and starts play in state 4 at
        // difficulty 2.
        game.waitState(4);
        assertEquals(2, game.getInt("difficulty"));
        // The cheat is used only once the player has control.
        game.waitField("humanControl", true);
        game.cheat(true);
        game.press(GameHost.FIRE);
        game.waitState(10);
        // After the win, Fire loads a new stage in state 10; bonusUnlocked is false by then, and
        // play follows in state 4.
        assertFalse("the random stage is used up", (Boolean) game.get("bonusUnlocked"));
        game.waitState(4);
    }

    @Test
    public void cheatMenuLosesTheLevel() throws Exception {
        game.toMainMenu();
        game.startLevel();
        game.cheat(false);
        assertFalse((Boolean) game.get("levelWon"));
        game.press(GameHost.FIRE);
        // Fire after a lost level gives a prompt with text 43, the text the restart prompt uses.
        game.waitState(5);
        assertEquals("retry?", 43, ((int[][]) game.get("menus"))[6][2]);
    }

    @Test
    public void lastLevelOfACampaignEndsInItsScene() throws Exception {
        game.toMainMenu();
        game.startLevel();
        // Six wins in a row. After each of the first five, the test passes the results (31) and
        // the level menu (24), then starts the next level and waits for control in play (4). The
        // sixth win goes on to the scene in state 27.
        for (int level = 0; level < 6; level++) {
            game.cheat(true);
            game.press(GameHost.FIRE);
            if (level < 5) {
                game.waitState(31);
                game.press(GameHost.FIRE);
                game.waitState(24);
                game.press(GameHost.FIRE);
                game.waitState(4);
                game.waitField("humanControl", true);
            }
        }
        game.waitState(27);
        assertTrue(((boolean[]) game.get("campaignCompleted"))[0]);
        // The scene holds command 83 until Fire moves it to 84; the next Fire ends at state 12.
        assertEquals(83, game.getInt("currentCommand"));
        game.press(GameHost.FIRE);
        game.waitField("currentCommand", 84);
        game.press(GameHost.FIRE);
        game.waitState(12);
    }

    @Test
    public void soundPlaysThroughAudioClip() throws Exception {
        game.toMainMenu();
        // sounds[12] is the title music; the AudioClip stub only records whether it plays, so
        // playing is the field to read.
        Object music = ((Object[]) game.get("sounds"))[12];
        assertTrue("the title music is playing", (Boolean) GameHost.get(music, "playing"));
    }
}
