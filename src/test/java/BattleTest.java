import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles on two small maps, kept in the record stores as downloaded maps are and chosen from the
 * level list: one the computer wins, one the player wins by building, training and attacking.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static Phone phone;
    private static GameCanvas canvas;
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.fresh();
        canvas = phone.canvas;
        phone.toMainMenu();
        screen = canvas.panel;
        install(0, "lose");
        install(1, "win");
    }

    @AfterClass
    public static void stop() {
        phone.quit();
    }

    private static void install(int slot, String name) throws Exception {
        InputStream in = BattleTest.class.getResourceAsStream("/" + name + ".map");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        RecordStore store = RecordStore.openRecordStore("aow220" + slot, true);
        store.addRecord(out.toByteArray(), 0, out.size());
        store.closeRecordStore();
        ((short[]) Phone.field(screen, "mapIds"))[slot] = (short) (slot + 1);
        ((String[]) Phone.field(screen, "mapNames"))[slot] = name;
    }

    /** Main menu, Single level (its menu), Game levels, the map in the given row, difficulty, play. */
    private static void play(int row) throws Exception {
        phone.tapUntil(Phone.FIRE, "main menu", () -> screen.action == 0);
        phone.tap(Phone.DOWN);
        phone.tapUntil(Phone.FIRE, "single level", () -> screen.action == 5 || screen.action == 6);
        if (screen.action == 5) {
            // a saved game of this mode: its menu first
            phone.tap(Phone.DOWN);
            phone.tapUntil(Phone.FIRE, "choose level", () -> screen.action == 6);
        }
        phone.tapUntil(Phone.FIRE, "level list", () -> screen.action == 7);
        for (int i = 0; i < row; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tapUntil(Phone.FIRE, "difficulty", () -> screen.action == 10);
        phone.toPlay();
        assertEquals(8 + row, screen.stage);
    }

    private static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 40 && (screen.cursorX != x || screen.cursorY != y); i++) {
            phone.tap(screen.cursorX < x ? Phone.RIGHT : screen.cursorX > x ? Phone.LEFT
                    : screen.cursorY < y ? Phone.DOWN : Phone.UP);
        }
        assertEquals(x, screen.cursorX);
        assertEquals(y, screen.cursorY);
    }

    /** Holds key 5 for a few frames, as the panels need, until the condition holds. */
    private static void confirm(String what, Phone.Condition condition) throws Exception {
        for (int i = 0; i < 10 && !condition.holds(); i++) {
            canvas.keyPressed('5');
            Thread.sleep(400);
            canvas.keyReleased('5');
            Thread.sleep(300);
        }
        phone.waitFor(what, condition, 1000);
    }

    @Test
    public void computerDestroysThePlayersLastBuilding() throws Exception {
        play(0);
        assertEquals(6, canvas.statusValues[0][0]);
        assertEquals(1, canvas.statusValues[1][1]);
        // saved (this mode's store), quit, and continued from the Single level menu
        phone.tapUntil(Phone.SOFT_RIGHT, "game menu", () -> screen.action == 1 && canvas.gamePhase == 0);
        int tick = canvas.score;
        phone.tap(Phone.DOWN);
        phone.tapUntil(Phone.FIRE, "save prompt", () -> screen.action == 65);
        phone.tapUntil(Phone.FIRE, "saved", () -> screen.action == 1);
        RecordStore store = RecordStore.openRecordStore("aow224", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tapUntil(Phone.FIRE, "main menu", () -> screen.action == 0);
        phone.tap(Phone.DOWN);
        phone.tapUntil(Phone.FIRE, "single level", () -> screen.action == 5);
        phone.toPlay();
        assertEquals(8, screen.stage);
        assertTrue(canvas.score - tick < 20);
        phone.waitFor("defeat", () -> screen.action == 26, 40000);
        assertEquals(2, canvas.engine.state);
        assertEquals(0, canvas.statusValues[1][1]);
        // a lost map has no score to send: its results lead to the main menu
        phone.tapUntil(Phone.FIRE, "results", () -> screen.action == 12);
        phone.tapUntil(Phone.FIRE, "main menu", () -> screen.action == 0);
    }

    @Test
    public void playerBuildsTrainsAndWins() throws Exception {
        play(1);
        short[] player = canvas.statusValues[1];
        // the script shows the computer's building, then returns to the base
        phone.waitFor("the view back at the base", () -> canvas.score > 20, 5000);
        // the base's panel: the first building, placed beside the base
        confirm("construction panel", () -> screen.currentState == 136);
        confirm("placing", () -> screen.placeType >= 0);
        cursorTo(3, 1);
        int money = player[4];
        confirm("a new building", () -> player[1] == 3);
        assertTrue(player[4] < money);
        // the barracks' panel: one soldier
        cursorTo(1, 6);
        confirm("production panel", () -> screen.currentState == 135);
        byte[] counts = (byte[]) Phone.field(screen, "itemCounts");
        phone.tapUntil('2', "one soldier", () -> counts[0] == 1);
        confirm("the order", () -> screen.currentState < 0);
        // all soldiers in view (key 5 twice), sent to the computer's building
        cursorTo(3, 4);
        byte[] selection = ((byte[][]) Phone.field(screen, "attrs"))[0];
        for (int i = 0; i < 3 && selection[50] < 6; i++) {
            phone.tap('5');
            phone.tap('5');
        }
        assertEquals(6, selection[50]);
        // held, key 1 makes them group 1; the right soft key drops the selection; key 1 picks it again
        byte[] group = ((byte[][]) Phone.field(screen, "attrs"))[1];
        canvas.keyPressed('1');
        Thread.sleep(700);
        canvas.keyReleased('1');
        phone.waitFor("group 1", () -> group[50] == 6, 1000);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor("no selection", () -> selection[50] == 0, 1000);
        phone.tap('1');
        phone.waitFor("group 1 selected", () -> selection[50] == 6, 1000);
        cursorTo(10, 4);
        assertTrue(screen.cursorOffset < 0);
        phone.tap('5');
        phone.waitFor("victory", () -> screen.action == 25, 40000);
        assertEquals(1, canvas.engine.state);
        assertEquals(0, canvas.statusValues[0][1]);
        assertEquals(7, player[0]);
    }
}
