import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle engine's rules, on the first level with scripts of the test's own. The game is
 * paused (its thread waits), and the test runs the engine's ticks itself.
 */
public class BoardTest {
    private static Phone phone;
    private static GameCanvas canvas;
    private static Board board;
    private static byte[] units;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.fresh();
        canvas = phone.canvas;
        phone.toMainMenu();
        board = canvas.engine;
        units = canvas.unitTable;
        phone.tapUntil(Phone.FIRE, "difficulty", () -> canvas.panel.action == 10);
        phone.toPlay();
        canvas.hideNotify();
        phone.waitFor("the game menu", () -> canvas.panel.action == 1 && canvas.gamePhase == 0, 3000);
        Thread.sleep(300);
    }

    @AfterClass
    public static void stop() {
        phone.quit();
    }

    /** Loads the first level afresh with the given script (six values per op). */
    private static void level(int... ops) throws Exception {
        java.lang.reflect.Field fresh = GameScreen.class.getDeclaredField("freshStart");
        fresh.setAccessible(true);
        fresh.setBoolean(canvas.panel, true);
        Method load = GameScreen.class.getDeclaredMethod("loadLevelData");
        load.setAccessible(true);
        load.invoke(canvas.panel);
        board.commandCount = ops.length / 6;
        for (int i = 0; i < ops.length; i++) {
            board.commandQueue[i % 6][i / 6] = (byte) ops[i];
        }
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            board.tick();
        }
    }

    /** The units of a side (0 computer, 1 player) that are alive. */
    private static int[] alive(int side) {
        int[] found = new int[50];
        int n = 0;
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            if (units[1616 + u] > 0) {
                found[n++] = u;
            }
        }
        return java.util.Arrays.copyOf(found, n);
    }

    /** What the game menu's order does for a selected unit: go to (x, y), attacking target. */
    private static void order(int unit, int x, int y, int target) {
        units[1717 + unit] = (byte) x;
        units[1818 + unit] = (byte) y;
        units[1111 + unit] = 0;
        units[4545 + unit] = 0;
        units[1919 + unit] = (byte) target;
        units[3131 + unit] = target > 0 ? units[3030 + target] : 0;
        units[707 + unit] = units[404 + unit];
        units[1515 + unit] = 1;
    }

    private static void assertStep(int x, int y, int nx, int ny) {
        assertTrue("step " + x + "," + y + " -> " + nx + "," + ny,
                Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1);
    }

    private static boolean inSight(int plane, int x, int y) {
        return (canvas.fogPlanes[1][plane][x >> 5][y] >> (x & 31) & 1) != 0;
    }

    @Test
    public void scriptOps() throws Exception {
        level(22, 0, 0, 0, 0, 0,
                27, 5, 13, 72, 0, 3,
                23, 0, 0, 2, 0, 0,
                27, 15, 13, 73, 0, 0,
                25, 50, 70, 0, 0, 0,
                37, 15, 13, 2, 0, 0,
                24, 0, 0, 2, 3, 0);
        // ops with no delay all run on the first tick
        ticks(1);
        // the loop body ran three times (a count of 2 repeats it twice), op 27 73 gave three units
        assertEquals(3, alive(1).length);
        assertEquals(3, alive(0).length);
        assertEquals(500, canvas.statusValues[0][4]);
        assertEquals(700, canvas.statusValues[1][4]);
        assertTrue(inSight(0, 15, 11) && inSight(0, 17, 13) && !inSight(0, 18, 13));
        // op 24 with 2 wins at once, after its delay of 3 x 10 ticks
        ticks(29);
        assertEquals(0, board.state);
        ticks(1);
        assertEquals(1, board.state);
        assertEquals(board.commandCount, board.commandIndex);
    }

    @Test
    public void pathGoesAroundWater() throws Exception {
        level(25, 100, 100, 0, 0, 0,
                24, 0, 0, 0, 0, 0,
                27, 8, 3, 72, 0, 3);
        ticks(10);
        int unit = alive(1)[0];
        order(unit, 13, 3, 0);
        int x = units[unit];
        int y = units[101 + unit];
        for (int i = 0; i < 600 && (x != 13 || y != 3); i++) {
            board.tick();
            int nx = units[unit];
            int ny = units[101 + unit];
            assertStep(x, y, nx, ny);
            // mi0 has water at columns 10-11, rows 2-4 and 11-13
            assertTrue("on water at " + nx + "," + ny,
                    nx < 10 || nx > 11 || ny < 2 || ny > 4 && ny < 11 || ny > 13);
            x = nx;
            y = ny;
        }
        assertEquals(13, x);
        assertEquals(3, y);
    }

    @Test
    public void movingPastAnEnemyKeepsToThePath() throws Exception {
        level(25, 100, 100, 0, 0, 0,
                24, 0, 0, 0, 0, 0,
                27, 4, 6, 72, 0, 3,
                27, 9, 8, 72, 0, 0);
        ticks(10);
        int unit = alive(1)[0];
        units[1616 + unit] = 120;
        order(unit, 14, 6, 0);
        int x = units[unit];
        int y = units[101 + unit];
        for (int i = 0; i < 300 && (x != 14 || y != 6); i++) {
            board.tick();
            int nx = units[unit];
            int ny = units[101 + unit];
            assertStep(x, y, nx, ny);
            x = nx;
            y = ny;
        }
        assertEquals(14, x);
        assertEquals(6, y);
    }

    @Test
    public void attackersStopInRangeAndArmourSoftensHits() throws Exception {
        level(25, 100, 100, 0, 0, 0,
                24, 0, 0, 0, 0, 0,
                27, 4, 6, 72, 0, 3,
                27, 12, 6, 72, 0, 0);
        ticks(10);
        int soldier = alive(1)[0];
        int enemy = alive(0)[0];
        units[1616 + soldier] = 120;
        // the enemy made a full tank: armour 3 turns the soldier's 3 points into 1
        units[2323 + enemy] = 3;
        units[1616 + enemy] = 80;
        int hp = units[1616 + enemy];
        order(soldier, units[enemy], units[101 + enemy], enemy);
        int i = 0;
        while (i < 300 && units[1616 + enemy] == hp) {
            board.tick();
            i++;
        }
        assertEquals(hp - 1, units[1616 + enemy]);
        // the soldier shoots from its engage range (2) and stands still
        int dx = Math.abs(units[soldier] - units[enemy]);
        int dy = Math.abs(units[101 + soldier] - units[101 + enemy]);
        assertTrue(dx + "," + dy, Math.max(dx, dy) == 2 && Math.min(dx, dy) <= 1);
        assertEquals(0, units[1414 + soldier]);
        // a soldier without armour takes the full 3 points; its death is no win while the
        // computer's buildings stand
        units[2323 + enemy] = 18;
        int before = units[1616 + enemy];
        while (i < 600 && units[1616 + enemy] == before) {
            board.tick();
            i++;
        }
        assertEquals(before - 3, units[1616 + enemy]);
        while (i < 1500 && canvas.statusValues[0][0] > 0) {
            board.tick();
            i++;
        }
        assertEquals(0, canvas.statusValues[0][0]);
        assertEquals(2, canvas.statusValues[0][1]);
        assertEquals(0, board.state);
    }

    @Test
    public void computerAttacksAlongItsRoutes() throws Exception {
        level(25, 100, 100, 0, 0, 0,
                27, 16, 6, 73, 0, 0,
                21, 0, 0, 0, 0, 0);
        ticks(60);
        assertTrue(alive(0).length > 0);
        for (int unit : alive(0)) {
            assertTrue("waypoints of " + unit, units[4545 + unit] > 0);
        }
        ticks(400);
        // mi0's routes end at the player's base (column 3)
        assertTrue(alive(0).length > 0);
        for (int unit : alive(0)) {
            assertTrue("unit " + unit + " at column " + units[unit], units[unit] < 10);
        }
    }

    /** A standing building of the computer's side, of the given type, or 0. */
    private static int building(int type) {
        for (int b = 1; b <= 50; b++) {
            if ((units[5454 + b] + 1 & 255) > 1 && units[5656 + b] == type) {
                return b;
            }
        }
        return 0;
    }

    @Test
    public void computerRebuildsSlowerOnceItsBaseStood() throws Exception {
        // mi0's computer base: a queue of two buildings (types 0 and 2), both standing
        level(25, 100, 100, 0, 0, 0);
        ticks(20);
        int lost = building(2);
        units[5454 + lost] = -1;
        units[6565 + lost] = 0;
        // the easy computer rebuilds a base that stood once only every 800 ticks
        ticks(300);
        assertEquals(0, building(2));
        ticks(520);
        assertTrue(building(2) > 0);
    }

    @Test
    public void computerFactoriesProduce() throws Exception {
        level(25, 100, 100, 0, 0, 0,
                20, 0, 0, 0, 0, 0);
        int before = canvas.statusValues[0][0];
        ticks(600);
        assertTrue(canvas.statusValues[0][0] > before);
        assertTrue(canvas.statusValues[0][4] < 1000);
    }
}
