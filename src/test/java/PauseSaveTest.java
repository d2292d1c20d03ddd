import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pausing, the in-game menu, and a campaign game saved, quit and continued after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveTest {
    private static Phone phone;
    private static byte[] units;
    private static int savedTick;
    private static int savedScript;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        // Taps until the difficulty screen (action 10); DOWN picks the second difficulty, which c
        // and d find as difficulty 1.
        phone.tapUntil(Phone.FIRE, "difficulty", () -> phone.canvas.panel.action == 10);
        phone.tap(Phone.DOWN);
        phone.toPlay();
        // Screen 18 in phase 0 is the objective shown before play; toPlay runs once to reach it
        // and once to leave it.
        phone.waitFor("the objective", () -> phone.canvas.panel.action == 18 && phone.canvas.gamePhase == 0,
                20000);
        phone.toPlay();
    }

    @AfterClass
    public static void stop() {
        phone.quit();
    }

    /**
     * Play counts as stopped when the tick count does not move during 600 ms.
     */
    private static void assertStopped() throws Exception {
        int tick = phone.canvas.score;
        Thread.sleep(600);
        assertEquals(tick, phone.canvas.score);
    }

    private static boolean inGameMenu() {
        // The in-game menu is action 1 while gamePhase is 0, with play not running.
        return phone.canvas.panel.action == 1 && phone.canvas.gamePhase == 0;
    }

    private static void gameMenu() throws Exception {
        phone.tapUntil(Phone.SOFT_RIGHT, "the game menu", PauseSaveTest::inGameMenu);
    }

    private static void menuRow(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            phone.tap(Phone.DOWN);
        }
    }

    @Test
    public void a_leavingTheAppPausesPlay() throws Exception {
        phone.host.pauseApp();
        phone.waitFor("the game menu", PauseSaveTest::inGameMenu, 3000);
        assertStopped();
        phone.host.startApp();
        assertStopped();
        // After startApp play stays stopped until confirmed from the menu; then ticks must advance
        // by more than 5 within 3 s.
        phone.toPlay();
        int tick = phone.canvas.score;
        phone.waitFor("ticks", () -> phone.canvas.score > tick + 5, 3000);

        // hideNotify alone pauses play the same way.
        phone.canvas.hideNotify();
        phone.waitFor("the game menu", PauseSaveTest::inGameMenu, 3000);
        assertStopped();
        phone.canvas.showNotify();
        phone.toPlay();
    }

    @Test
    public void b_gameMenuSavesAndQuits() throws Exception {
        GameCanvas canvas = phone.canvas;
        gameMenu();
        // The snapshot is taken once the menu has stopped play, so it matches what is saved.
        units = canvas.unitTable.clone();
        savedTick = canvas.score;
        savedScript = canvas.engine.commandIndex;
        menuRow(1);
        // Row 1 opens the save prompt (action 65); FIRE again confirms and leaves it.
        phone.tapUntil(Phone.FIRE, "save prompt", () -> canvas.panel.action == 65);
        phone.tapUntil(Phone.FIRE, "saved", () -> canvas.panel.action != 65);
        // One save leaves exactly one record in the store.
        RecordStore store = RecordStore.openRecordStore("aow221", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        phone.waitForScreen(1);
        // Row 3 of the game menu leads to the main menu; the tick count must not have moved since
        // the snapshot.
        menuRow(3);
        phone.tapUntil(Phone.FIRE, "main menu", () -> canvas.panel.action == 0);
        assertEquals(savedTick, canvas.score);
    }

    @Test
    public void c_continuedAfterRestartAtTheSameState() throws Exception {
        // start, not fresh, keeps the record stores so the save is found.
        phone.quit();
        phone = Phone.start();
        GameCanvas canvas = phone.canvas;
        phone.toMainMenu();
        phone.tapUntil(Phone.FIRE, "campaign", () -> canvas.panel.action == 4);
        phone.tapUntil(Phone.FIRE, "play", () -> canvas.gamePhase == 1);
        assertEquals(0, canvas.panel.stage);
        assertEquals(1, canvas.panel.difficulty);
        // A few ticks may run after play resumes, hence under 30 rather than equal.
        assertTrue(canvas.score - savedTick < 30);
        assertEquals(savedScript, canvas.engine.commandIndex);
        // where the player's units and buildings stand, and their hit points
        for (int field : new int[] {0, 101, 1616, 5252, 5353, 5454, 5656}) {
            assertArrayEquals("field " + field, Arrays.copyOfRange(units, field + 51, field + 101),
                    Arrays.copyOfRange(canvas.unitTable, field + 51, field + 101));
        }
        // the player's units are in sight again: their cells are marked on the in-sight plane
        byte[] units = canvas.unitTable;
        phone.waitFor("the player's units in sight", () -> {
            for (int u = 51; u <= 100; u++) {
                // A unit's x is units[u] and its y is units[101+u]; only units with units[1616+u]
                // above 0 are checked. Each int of fogPlanes[1][1] covers 32 columns, so x = 40 is
                // bit 8 of word 1.
                int x = units[u];
                if (units[1616 + u] > 0
                        && (canvas.fogPlanes[1][1][x >> 5][units[101 + u]] >> (x & 31) & 1) == 0) {
                    return false;
                }
            }
            return true;
        }, 2000);
    }

    @Test
    public void d_continuedAgainAfterPlaying() throws Exception {
        GameCanvas canvas = phone.canvas;
        int tick = canvas.score;
        phone.waitFor("ticks", () -> canvas.score > tick + 10, 3000);
        gameMenu();
        menuRow(3);
        phone.tapUntil(Phone.FIRE, "main menu", () -> canvas.panel.action == 0);
        // the continued game brings its own difficulty, whatever was played before
        canvas.panel.difficulty = 0;
        phone.tapUntil(Phone.FIRE, "campaign", () -> canvas.panel.action == 4);
        phone.tapUntil(Phone.FIRE, "play", () -> canvas.gamePhase == 1);
        assertEquals(1, canvas.panel.difficulty);
        // The script position saved in b: continuing loads that save, not the later play.
        assertEquals(savedScript, canvas.engine.commandIndex);
    }
}
