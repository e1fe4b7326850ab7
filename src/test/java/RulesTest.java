/*
 * Checks the game's inner rules by calling its methods and reading its fields through GameHost
 * reflection, with one game shared by all tests. @BeforeClass starts it, enters the first level
 * and opens the pause menu in state 6. The tests share that game and run in no fixed order, so
 * each puts back the values the others read: health, scores, the ring's tail and the selected
 * unit. unit, attributes and callUnit reach into the unit objects, whose class this test never
 * names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked in one game started into its first level: movement and
 * path search, the winner, damage, aiming, the save record, the pack and text readers and the
 * menus' item flags.
 */
public class RulesTest {
    /**
     * Shared by every test, so a change one test leaves behind is seen by the next.
     */
    static GameHost game;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.clearRecords();
        game = GameHost.start();
        game.toMainMenu();
        game.startLevel();
        game.press(GameHost.LEFT_SOFT);
        game.waitState(6);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    static Object unit(int i) throws Exception {
        return ((Object[]) game.get("units"))[i];
    }

    static int[] attributes(int i) throws Exception {
        // The returned array is the unit's own, so writing to it changes the unit; this is how the
        // tests set health.
        return (int[]) GameHost.get(unit(i), "attributes");
    }

    static Object callUnit(Object unit, String method, Object... args) throws Exception {
        // getDeclaredMethods covers only the unit's own class, private members included, and the
        // first method with a matching name and argument count wins. invoke unboxes the boxed
        // arguments.
        for (java.lang.reflect.Method m : unit.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(unit, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void unitsStepOnFreeGroundOnly() throws Exception {
        Object u = unit(0);
        // The last two numbers are the target cell. Row 19 below row 18 is free, column 13 holds a
        // unit, row 1 is closed, column -1 is off the map, and row 48 is past the last row, 47.
        assertTrue("free ground below", (Boolean) game.call("canPlace", u, 10, 18, 10, 19));
        assertFalse("the other unit's cell", (Boolean) game.call("canPlace", u, 12, 18, 13, 18));
        assertFalse("the closed top rows", (Boolean) game.call("canPlace", u, 10, 2, 10, 1));
        assertFalse("off the map", (Boolean) game.call("canPlace", u, 0, 20, -1, 20));
        assertFalse("off the bottom", (Boolean) game.call("canPlace", u, 10, 47, 10, 48));
    }

    @Test
    public void pathSearchWalksTowardTheGoalWithinTheMoves() throws Exception {
        Object walker = unit(2);
        Object selected = game.get("selectedUnit");
        game.set("selectedUnit", walker);
        game.set("pathValidator", walker);
        game.set("pathGoal", unit(0));
        game.set("heroKills", 0);
        int tail = game.getInt("actionTail");
        // planPath appends actions after actionTail, and the test expects actionResult 1. The scan
        // keeps the last type-2 action's cell, using fixed-point x and y over 16-by-8-pixel cells:
        // x 0xA000 is pixel 160, column 10.
        game.call("planPath", walker, 10, 22, true, 0, false);
        assertEquals(1, game.getInt("actionResult"));
        int[] types = (int[]) game.get("actionTypes");
        int[] xs = (int[]) game.get("actionX");
        int[] ys = (int[]) game.get("actionY");
        int col = -1;
        int row = -1;
        for (int i = tail; i < game.getInt("actionTail"); i++) {
            if (types[i] == 2) {
                col = (xs[i] >> 8) / 16;
                row = (ys[i] >> 8) / 8;
            }
        }
        assertEquals("straight up its column", 10, col);
        assertTrue("toward the goal, within the 5 moves", row < 30 && row >= 25);
        // Moving actionTail back drops the planned actions, and selectedUnit is restored for the
        // other tests.
        game.set("actionTail", tail);
        game.set("selectedUnit", selected);
    }

    @Test
    public void theLastSideStandingWins() throws Exception {
        // Index 8 of the attributes is health. getSurvivingTeam gives -1 while both sides live and
        // the remaining side once one is wiped out, here 0 after units 2 and 3 drop to 0. It gives
        // -2 when no unit is left.
        assertEquals("both sides alive", -1, game.call("getSurvivingTeam"));
        int[] a2 = attributes(2);
        int[] a3 = attributes(3);
        int h2 = a2[8];
        int h3 = a3[8];
        a2[8] = 0;
        a3[8] = 0;
        assertEquals("side 0 remains", 0, game.call("getSurvivingTeam"));
        int[] a0 = attributes(0);
        int[] a1 = attributes(1);
        int h0 = a0[8];
        int h1 = a1[8];
        a0[8] = 0;
        a1[8] = 0;
        assertEquals("nobody remains", -2, game.call("getSurvivingTeam"));
        a0[8] = h0;
        a1[8] = h1;
        a2[8] = h2;
        a3[8] = h3;
        // With health put back, side 1 again counts 2.
        assertEquals(2, game.call("countUnits", 1, true));
    }

    @Test
    public void damageFallsOffWithDistanceAndStopsAtTheRange() throws Exception {
        Object target = unit(3);
        int[] a = attributes(3);
        a[8] = 100;
        // Zeroed before and after the checks, so each starts from the same unit state.
        GameHost.field(target.getClass(), "accumulatedDamage").set(target, 0);
        // Distance 25 of range 100 leaves 75 percent of damage 40, which is 30, so health 100 ends
        // between 66 and 70. At distance 100, the range itself, nothing is taken. Range -1
        // switches to the falloff table, where distance 4 keeps 93 of 100 damage.
        callUnit(target, "takeDamage", 25, 40, 100, 1, 0);
        assertTrue("linear: 40 * 75 / 100 plus at most 4", a[8] <= 70 && a[8] >= 66);
        a[8] = 100;
        callUnit(target, "takeDamage", 100, 40, 100, 1, 0);
        assertEquals("at the range nothing", 100, a[8]);
        callUnit(target, "takeDamage", 4, 100, -1, 1, 0);
        assertTrue("falloff table: 93 percent at distance 4", a[8] <= 7 && a[8] >= 3);
        a[8] = 100;
        GameHost.field(target.getClass(), "accumulatedDamage").set(target, 0);
    }

    @Test
    public void anglesAndTheSineTableAgree() throws Exception {
        // A full turn is 256: a quarter turn is 64, and (10, 10) gives 32. sine and cosine return
        // 256 for 1. sine(40) equals sine(88) by symmetry about 64, and cosine(148) is -cosine(20)
        // since 148 is 20 plus a half turn of 128.
        assertEquals(0, game.call("computeAngle", 10, 0));
        assertEquals(64, game.call("computeAngle", 0, 10));
        assertEquals(128, game.call("computeAngle", -10, 0));
        assertEquals(192, game.call("computeAngle", 0, -10));
        assertEquals(32, game.call("computeAngle", 10, 10));
        assertEquals(96, game.call("computeAngle", -10, 10));
        assertEquals(256, game.call("sine", 64));
        assertEquals(256, game.call("cosine", 0));
        assertEquals(-256, game.call("sine", 192));
        assertEquals(game.call("sine", 40), game.call("sine", 88));
        assertEquals(-(Integer) game.call("sine", 30), game.call("sine", -30));
        assertEquals(-(Integer) game.call("cosine", 20), game.call("cosine", 148));
    }

    @Test
    public void saveRecordHoldsSettingsScoresAndCampaigns() throws Exception {
        // Writes known values, saves, and reads back the 210-byte record. Byte 7 holds
        // vibrationMode, levelScores[3] sits low byte first at 82 to 85, and campaign 1's four
        // bytes start at 194.
        game.set("vibrationMode", 1);
        ((int[]) game.get("levelScores"))[3] = 0x01020304;
        ((int[]) game.get("campaignProgress"))[1] = 4;
        ((boolean[]) game.get("campaignCompleted"))[1] = true;
        game.call("saveGame");
        byte[] r = JobsTest.savedRecord();
        assertEquals(210, r.length);
        assertEquals(8, r[0]);
        assertEquals(1, r[7]);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, java.util.Arrays.copyOfRange(r, 82, 86));
        assertEquals("campaign 1: unlocked, progress, started, completed", 1, r[194]);
        assertEquals(4, r[195]);
        assertEquals(1, r[197]);
        // The fields are put back; the record keeps these values until the next save.
        game.set("vibrationMode", 0);
        ((int[]) game.get("levelScores"))[3] = 0;
        ((int[]) game.get("campaignProgress"))[1] = 1;
        ((boolean[]) game.get("campaignCompleted"))[1] = false;
    }

    @Test
    public void packReadersReadTaggedArraysAndIntLists() throws Exception {
        // readObject takes the element type from the stream, so the same call returns short[],
        // byte[] or int[][]. In the nested case, each inner array becomes one row.
        byte[] shorts = {0x19, 2, 0, 1, 0, (byte) 0xff, (byte) 0xff};
        assertArrayEquals(new short[] {1, -1}, (short[]) game.call("readObject", new ByteArrayInputStream(shorts)));
        byte[] bytes = {0x00, 3, 5, 6, (byte) 200};
        assertArrayEquals(new byte[] {5, 6, (byte) 200}, (byte[]) game.call("readObject", new ByteArrayInputStream(bytes)));
        byte[] nested = {0x23, 2, 0x02, 1, -3, 0x12, 1, 0x10, 0};
        int[][] rows = (int[][]) game.call("readObject", new ByteArrayInputStream(nested));
        assertArrayEquals(new int[] {-3}, rows[0]);
        assertArrayEquals(new int[] {16}, rows[1]);
        byte[] list = {2, 0, 0x10, 0, 1, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0};
        // readArray reads from readPos, so that is set to 0 first; two rows are asked for, the
        // second empty.
        game.set("readPos", 0);
        int[][] table = (int[][]) game.call("readArray", list, 2, false);
        assertEquals(2, table.length);
        assertArrayEquals(new int[] {7}, table[0]);
        assertEquals(0, table[1].length);
    }

    @Test
    public void textsComeFromTheirGroups() throws Exception {
        // Text ids run across groups: 178 is also menu 0's title id, and 501 comes from group 2,
        // which is present because the game is in a level.
        assertEquals("Yes", new String((byte[]) game.call("getResource", 0)));
        assertEquals(0, ((byte[]) game.call("getResource", 22)).length);
        assertEquals("Main menu", new String((byte[]) game.call("getResource", 178)));
        assertEquals("group 2 is loaded in a level", "Paused", new String((byte[]) game.call("getResource", 501)));
    }

    @Test
    public void menuItemFlagsHeadersAndActions() throws Exception {
        // Negative indexes read a menu's header: -1 gives the title, -2 and -3 the soft keys.
        assertEquals("title", 178, game.call("getMenuItem", 0, -1));
        assertEquals("left soft key", 175, game.call("getMenuItem", 0, -2));
        assertEquals("right soft key", 181, game.call("getMenuItem", 0, -3));
        assertEquals(6, game.call("getItemCount", 0));
        // setItemFlagByValue finds the item by its value: 219 is item 1 of menu 0, so item 1 gets
        // flag 1 while flag 2 stays clear.
        game.call("setItemFlagByValue", 0, 219, 1, true);
        assertTrue((Boolean) game.call("hasItemFlag", 0, 1, 1));
        assertFalse((Boolean) game.call("hasItemFlag", 0, 1, 2));
        game.call("setItemFlag", 0, 1, 1, false);
        assertFalse((Boolean) game.call("hasItemFlag", 0, 1, 1));
        // expandMenu gives menu 6's items their actions, -1 and 12, while the low 16 bits of
        // menus[6][5] stay 0.
        game.call("expandMenu", 6, 0, -1);
        game.call("expandMenu", 6, 1, 12);
        assertEquals(-1, game.call("getMenuAction", 6, 0));
        assertEquals(12, game.call("getMenuAction", 6, 1));
        assertEquals("the low flag bits stay", 0, ((int[][]) game.get("menus"))[6][5] & 0xffff);
        // The same 146-to-147 swap the options menu shows for vibration, put back after the check.
        game.call("replaceItemValue", 2, 146, 147);
        assertEquals(147, game.call("getMenuItem", 2, 0));
        game.call("replaceItemValue", 2, 147, 146);
    }
}
