/*
 * Walks the MIDlet's start screens, menus and exit with single key taps, and checks screen ids,
 * cursor rows and strings on the canvas. Digit keys also navigate: '5' advances as FIRE does in
 * SmsTest, and '8' moves the cursor down a row. returning saves an old start time, then restarts
 * with a local GameServer as HTTP proxy to follow the startup check. It then makes a second start
 * and a start under a newer MIDlet version; loaded waits for loading to end before each of those
 * phones is used.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void start() throws Exception {
        Phone p = Phone.fresh();
        p.waitForScreen(63);
        p.tap('5');
        p.waitForScreen(48);
        // The second screen's string table holds the two region names.
        assertArrayEquals(new String[] {"Region A", "Region B"}, p.canvas.stringTable);
        p.tap('5');
        p.waitForScreen(60);
        p.tap('5');
        p.waitForScreen(27);
        p.tap('5');
        p.waitForScreen(0);
        p.quit();
    }

    @Test
    public void menus() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        for (int i = 0; i < 3; i++) {
            p.tap(Phone.DOWN);
        }
        // '3' changes neither the action nor the row here.
        p.tap('3');
        assertEquals(0, p.canvas.panel.action);
        assertEquals(3, p.canvas.panel.cursorRow);
        p.tap('5');
        p.waitForScreen(11);
        // On screen 11, '8' leaves the cursor on row 1.
        p.tap('8');
        assertEquals(1, p.canvas.panel.cursorRow);
        p.tap(Phone.SOFT_RIGHT);
        p.waitForScreen(0);
        p.quit();
    }

    @Test
    public void exit() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        for (int i = 0; i < 10; i++) {
            p.tap(Phone.DOWN);
        }
        // Ten DOWN taps from row 0 end on row 9, so the cursor stops there instead of wrapping.
        assertEquals(9, p.canvas.panel.cursorRow);
        p.tap('5');
        // The exit shows up as the emulator's current MIDlet no longer being this one.
        p.waitFor("the emulator's launcher", () -> MIDletBridge.getCurrentMIDlet() != p.host, 10000);
    }

    /** Two players without its licence bits, and Single level and its level list before any level is won. */
    @Test
    public void redirects() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        // Two '8' taps reach row 2, the same row that down(2) selects in SmsTest, which also leads
        // to screen 66.
        p.tap('8');
        p.tap('8');
        p.tap('5');
        p.waitForScreen(66);
        p.tap(Phone.SOFT_RIGHT);
        p.waitForScreen(0);
        p.tap('2');
        p.tap('5');
        p.waitForScreen(6);
        p.tap('5');
        p.waitForScreen(44);
        p.tap('5');
        p.waitForScreen(6);
        p.quit();
    }

    /** The 14-day check on each start, and the first-run screen again for another version. */
    @Test
    public void returning() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        Field time = GameScreen.class.getDeclaredField("startTime");
        time.setAccessible(true);
        // This is 15 days back, one past the 14-day limit; 86400000 ms is one day.
        time.setLong(p.canvas.panel, System.currentTimeMillis() - 15 * 86400000L);
        // The private save is called so the altered time is in the record store before quit.
        Method save = GameScreen.class.getDeclaredMethod("saveSettings");
        save.setAccessible(true);
        save.invoke(p.canvas.panel);
        p.quit();

        // Port 0 lets the system pick a free port, which server.port() reads back for the proxy
        // settings.
        GameServer server = new GameServer(0, new File("stubs/maps"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        Phone q = loaded(Phone.start());
        q.waitForScreen(50);
        q.tap('5');
        // the check goes to the server (screen 53), whose answer shows before the welcome screen
        q.waitForScreen(49);
        LevelLoader hud = q.canvas.panel.hud;
        // Entry 216 of HUD table 1 spans charCodes[1] from sizes[1][216] to sizes[1][217]. It must
        // hold "Not available.", the text the server answers to a request type it does not serve.
        assertEquals("Not available.", new String(hud.charCodes[1], hud.sizes[1][216], hud.sizes[1][217] - hud.sizes[1][216], "ISO-8859-1"));
        q.tap('5');
        q.waitForScreen(27);
        q.quit();
        server.stop();

        // The next start goes straight to screen 27 with the server stopped, so no check screen
        // appears this time.
        Phone r = loaded(Phone.start());
        r.waitForScreen(27);
        r.quit();

        try (FileWriter jad = new FileWriter("target/next.jad")) {
            // With MIDlet-Version 1.1.0 the start shows screen 63 again despite the stored
            // settings.
            jad.write("MIDlet-Version: 1.1.0\n");
        }
        Phone s = loaded(Phone.start("target/next.jad"));
        s.waitForScreen(63);
        s.quit();
    }

    private static Phone loaded(Phone p) throws Exception {
        // Loading counts as ended once canvas.signature reaches 0; the wait lasts up to 20000 ms.
        p.waitFor("the end of loading", () -> p.canvas.signature == 0, 20000);
        return p;
    }
}
