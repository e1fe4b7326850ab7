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
        GameHost.clearRecords();
        game = GameHost.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** The saved record, read back from the record store the game writes. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void startShowsSoundPromptLoadingAndTitle() throws Exception {
        game.waitState(5, 20000);
        assertEquals("the prompt asks text 42", 42, ((int[][]) game.get("menus"))[6][2]);
        game.press(GameHost.FIRE);
        game.waitState(1, 2000);
        game.waitState(17, 20000);
        assertTrue(game.get("soundEnabled").equals(true));
        assertNotNull("the title image is loaded", game.get("splashImage"));
        assertNull(game.get("lastError"));
    }

    @Test
    public void menusLeadToTheLevelsAndLockedLevelsStayLocked() throws Exception {
        game.toMainMenu();
        assertArrayEquals(new int[] {218, 219, 179, 180, 221, 181}, game.items(0));
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitState(33, 2000);
        assertArrayEquals("no progress: no continue", new int[] {215, 216}, game.items(3));
        game.press(GameHost.FIRE);
        game.waitState(25, 2000);
        game.press(GameHost.FIRE);
        game.waitState(24, 2000);
        assertEquals(184, game.chosen(5));
        game.press(GameHost.DOWN);
        assertEquals("the cursor skips locked levels", 184, game.chosen(5));
        assertTrue((Boolean) game.call("hasItemFlag", 5, 1, 1));
        game.press(GameHost.FIRE);
        game.waitState(10, 2000);
        assertEquals(0, game.getInt("levelIndex"));
    }

    @Test
    public void levelLoadPutsBothSidesOnTheMap() throws Exception {
        game.toMainMenu();
        game.startLevel();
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
        int y = unit.y();
        game.press(GameHost.DOWN);
        Thread.sleep(300);
        game.press(GameHost.DOWN);
        Thread.sleep(300);
        game.press(GameHost.DOWN);
        Thread.sleep(1000);
        assertEquals("three cells down", y + 24, unit.y());
        game.press(GameHost.FIRE);
        game.waitField("controlMode", 1, 2000);
        assertEquals(90, game.getInt("aimAngle"));
        game.press(GameHost.FIRE);
        Thread.sleep(2500);
        assertTrue("the shot hit the enemy below", game.unit(2).attribute(8) < 100);
        assertEquals(1, game.getInt("shotsLeft"));
        // The cheat menu fills the special bar; the special key targets, fire calls the strike.
        game.press(GameHost.STAR, 49, 57, 55, 51);
        game.waitState(35, 2000);
        game.choose(7, 525);
        game.waitState(4, 2000);
        game.press(GameHost.STAR);
        game.waitField("controlMode", 4, 2000);
        game.press(GameHost.FIRE);
        Thread.sleep(3000);
        assertEquals("the strike used the points", 0, ((int[]) game.get("dirtyFlags2"))[0]);
        assertTrue(game.unit(2).attribute(8) < 100 || game.unit(3).attribute(8) < 100);
    }

    @Test
    public void computerTakesItsTurnAndGivesItBack() throws Exception {
        game.toMainMenu();
        game.startLevel();
        int y = game.unit(2).y() + game.unit(3).y();
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(5, 2000);
        game.press(GameHost.FIRE);
        game.waitField("activeSlot", 1, 3000);
        assertFalse((Boolean) game.get("isPlayerTurn"));
        boolean fired = false;
        long end = System.currentTimeMillis() + 30000;
        while (game.getInt("activeSlot") == 1 && System.currentTimeMillis() < end) {
            fired |= game.getInt("cursorSlot") >= 0;
            Thread.sleep(5);
        }
        assertEquals("the turn came back", 0, game.getInt("activeSlot"));
        assertTrue("the computer moved", game.unit(2).y() + game.unit(3).y() != y);
        assertTrue("and fired", fired);
    }

    @Test
    public void wonBattleShowsResultsSavesProgressAndUnlocksTheNextLevel() throws Exception {
        game.toMainMenu();
        game.startLevel();
        game.cheat(true);
        assertTrue((Boolean) game.get("levelWon"));
        game.press(GameHost.FIRE);
        game.waitState(31, 2000);
        game.press(GameHost.FIRE);
        game.waitState(24, 5000);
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
        game.waitState(6, 2000);
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(4, 2000);
        game.press(GameHost.LEFT_SOFT);
        game.waitState(6, 2000);
        game.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.FIRE);
        game.waitField("soundEnabled", false, 2000);
        game.press(GameHost.UP, GameHost.UP, GameHost.FIRE);
        game.waitState(5, 2000);
        assertEquals("restart asks text 43", 43, ((int[][]) game.get("menus"))[6][2]);
        game.press(GameHost.FIRE);
        game.waitState(10, 3000);
        game.waitState(4, 20000);
        Thread.sleep(300);
        game.press(GameHost.LEFT_SOFT);
        game.waitState(6, 2000);
        game.press(GameHost.UP, GameHost.UP, GameHost.FIRE);
        game.waitState(5, 2000);
        assertEquals("quit to menu asks text 41", 41, ((int[][]) game.get("menus"))[6][2]);
        game.press(GameHost.FIRE);
        game.waitState(12, 5000);
    }

    @Test
    public void optionsToggleSoundAndTheSecondOptionAndEraseProgress() throws Exception {
        game.toMainMenu();
        game.press(GameHost.DOWN, GameHost.DOWN, GameHost.FIRE);
        game.waitState(32, 2000);
        game.press(GameHost.FIRE);
        game.waitField("vibrationMode", 1, 2000);
        assertEquals(147, game.chosen(2));
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitField("soundEnabled", false, 2000);
        assertEquals(0, savedRecord()[2]);
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitState(5, 2000);
        game.press(GameHost.FIRE);
        game.waitState(30, 2000);
        assertEquals(0, game.getInt("vibrationMode"));
        assertEquals(8, savedRecord()[0]);
        game.press(GameHost.FIRE);
        game.waitState(32, 2000);
    }

    @Test
    public void helpAndAboutPagesTurnAndGoBack() throws Exception {
        game.toMainMenu();
        game.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.FIRE);
        game.waitState(34, 2000);
        game.press(GameHost.RIGHT, GameHost.RIGHT);
        game.waitField("pageIndex", 2, 2000);
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(12, 2000);
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitState(7, 2000);
        assertTrue("the version is in text 422", new String((byte[]) game.call("getResource", 422)).contains("1.0.0"));
        game.press(GameHost.RIGHT);
        game.waitField("pageIndex", 1, 2000);
        game.press(GameHost.RIGHT_SOFT);
        game.waitState(12, 2000);
    }

    @Test
    public void progressAndSettingsAreKeptAcrossRuns() throws Exception {
        game.toMainMenu();
        game.startLevel();
        game.cheat(true);
        game.press(GameHost.FIRE);
        game.waitState(31, 2000);
        game.press(GameHost.FIRE);
        game.waitState(24, 5000);
        game.stop();
        game = GameHost.start();
        game.toMainMenu();
        assertEquals(2, ((int[]) game.get("campaignProgress"))[0]);
        assertTrue("the sound setting came back", (Boolean) game.get("musicEnabled"));
        game.press(GameHost.DOWN, GameHost.FIRE);
        game.waitState(33, 2000);
        assertArrayEquals("continue is offered", new int[] {214, 215, 216}, game.items(3));
    }

    @Test
    public void hostPausesAndResumesTheGame() throws Exception {
        game.toMainMenu();
        game.startLevel();
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertTrue((Boolean) game.get("paused"));
        int frame = game.getInt("frameCounter");
        Thread.sleep(300);
        assertEquals("nothing runs while paused", frame, game.getInt("frameCounter"));
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        game.call("showNotify");
        assertFalse((Boolean) game.get("paused"));
        game.waitState(6, 2000);
    }

    @Test
    public void quitPromptEndsTheMidlet() throws Exception {
        game.toMainMenu();
        game.press(GameHost.UP, GameHost.FIRE);
        game.waitState(5, 2000);
        assertEquals(154, ((int[][]) game.get("menus"))[6][2]);
        game.press(GameHost.FIRE);
        game.waitEnded(3000);
        assertEquals(-1, game.state());
        assertNotSame("the host took the MIDlet down", game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void quickBattleThenARandomStageAfterAWin() throws Exception {
        game.toMainMenu();
        game.press(GameHost.FIRE);
        game.waitState(4, 20000);
        assertEquals(2, game.getInt("difficulty"));
        game.waitField("humanControl", true, 5000);
        Thread.sleep(300);
        game.cheat(true);
        game.press(GameHost.FIRE);
        game.waitState(10, 3000);
        assertFalse("the random stage is used up", (Boolean) game.get("bonusUnlocked"));
        game.waitState(4, 20000);
    }

    @Test
    public void cheatMenuLosesTheLevel() throws Exception {
        game.toMainMenu();
        game.startLevel();
        game.cheat(false);
        assertFalse((Boolean) game.get("levelWon"));
        game.press(GameHost.FIRE);
        game.waitState(5, 2000);
        assertEquals("retry?", 43, ((int[][]) game.get("menus"))[6][2]);
    }

    @Test
    public void lastLevelOfACampaignEndsInItsScene() throws Exception {
        game.toMainMenu();
        game.startLevel();
        for (int level = 0; level < 6; level++) {
            game.cheat(true);
            game.press(GameHost.FIRE);
            if (level < 5) {
                game.waitState(31, 2000);
                game.press(GameHost.FIRE);
                game.waitState(24, 5000);
                game.press(GameHost.FIRE);
                game.waitState(4, 20000);
                game.waitField("humanControl", true, 5000);
                Thread.sleep(300);
            }
        }
        game.waitState(27, 10000);
        assertTrue(((boolean[]) game.get("campaignCompleted"))[0]);
        assertEquals(83, game.getInt("currentCommand"));
        game.press(GameHost.FIRE);
        game.waitField("currentCommand", 84, 2000);
        game.press(GameHost.FIRE);
        game.waitState(12, 2000);
    }

    @Test
    public void soundPlaysThroughAudioClip() throws Exception {
        game.toMainMenu();
        Object music = ((Object[]) game.get("sounds"))[12];
        assertTrue("the title music is playing", (Boolean) GameHost.get(music, "playing"));
    }
}
