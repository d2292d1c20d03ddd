/*
 * Drives the game in MicroEmulator through the Phone helper and checks each URL the game hands to
 * platformRequest, read back in order by url(). The links come from the menu, from a portal_url in
 * a JAD file written here, and from the score table with the player's id. Another comes from a
 * server message, whose script op is placed in the game's saveBuffer and run by runScript; a
 * second op checks a message with a long title. Each test ends with quit so the next one can start
 * its own MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileWriter;

import org.junit.Test;

public class LinksTest {
    @Test
    public void links() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        // Eight DOWN taps from the main menu reach the row whose '5' hands the WAP address to the
        // platform.
        for (int i = 0; i < 8; i++) {
            p.tap(Phone.DOWN);
        }
        p.tap('5');
        assertEquals("http://wap.studio.example/?p=mtog&l=ru", p.url());
        // Back up one row, '5' opens screen 62, whose first entry is checked.
        p.tap(Phone.UP);
        p.tap('5');
        p.waitForScreen(62);
        assertEquals("Game A", p.canvas.panel.entries[0]);
        // RIGHT moves the cursor to the second entry (row 1); selecting it leads through screen 34
        // to a request whose requestUrl is polled for up to 10 s.
        p.tap(Phone.RIGHT);
        assertEquals(1, p.canvas.panel.cursorRow);
        p.tap('5');
        p.waitForScreen(34);
        p.tap('5');
        p.waitFor("the entry's message", () -> "GAME B".equals(p.canvas.panel.requestUrl), 10000);
        p.quit();
    }

    @Test
    public void portalWithoutEntries() throws Exception {
        // The JAD holds only portal_url, so the game has that link and no entry list; start, not
        // fresh, keeps the record stores.
        try (FileWriter jad = new FileWriter("target/portal.jad")) {
            jad.write("portal_url: http://portal.example/games/\n");
        }
        Phone p = Phone.start("target/portal.jad");
        p.toMainMenu();
        for (int i = 0; i < 7; i++) {
            p.tap(Phone.DOWN);
        }
        p.tap('5');
        assertEquals("http://portal.example/games/", p.url());
        // Action is still 0: the portal link opens straight from the main menu, with no list
        // screen.
        assertEquals(0, p.canvas.panel.action);
        p.quit();
    }

    /** The score table with the player's id, and the link of a server message (script op 1). */
    @Test
    public void pages() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        for (int i = 0; i < 4; i++) {
            p.tap(Phone.DOWN);
        }
        p.tap('5');
        p.waitForScreen(45);
        p.tap('5');
        assertEquals("http://studio.example/wap/?p=score&game=0&mid=" + p.canvas.panel.playerId
                + "&rating=0&page=0&count=25&center=1", p.url());

        String link = "http://news.example/";
        // Worked: the link is 20 characters, so the length byte is 25, counting the code 1, the
        // length-prefixed text 2,'H','i', the link's length byte and its 20 bytes, that is
        // everything after index 4.
        byte[] op = new byte[] {1, 0, 0, 0, (byte) (link.length() + 5), 1, 2, 'H', 'i', (byte) link.length()};
        GameScreen game = p.canvas.panel;
        // The link's bytes go at offset 10, just after its length byte, beyond the 10 bytes
        // runScript copies in.
        System.arraycopy(link.getBytes("ISO-8859-1"), 0, game.saveBuffer, op.length, link.length());
        runScript(game, op);
        // Screen 51 shows the message; '5' on it hands the link to the platform.
        p.waitForScreen(51);
        p.tap('5');
        assertEquals(link, p.url());
        p.quit();
    }

    /** A server message (script op 5) whose title is 128 characters or more: its text is still read. */
    @Test
    public void messageWithALongTitle() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        GameScreen game = p.canvas.panel;
        byte[] op = new byte[211];
        op[0] = 1;
        // Both 206 here and the title length 200 below exceed 127, so they are negative as signed
        // Java bytes.
        op[4] = (byte) (op.length - 5);
        op[5] = 5;
        op[6] = (byte) 200;
        // The text "Hi" with its length 2 ends the op; the title bytes before it stay zero.
        op[208] = 2;
        op[209] = 'H';
        op[210] = 'i';
        runScript(game, op);
        p.waitForScreen(49);
        LevelLoader hud = game.hud;
        // The message text lies in the hud's second code table, between the offsets in
        // sizes[1][216] and sizes[1][217].
        assertEquals("Hi", new String(hud.charCodes[1], hud.sizes[1][216], hud.sizes[1][217] - hud.sizes[1][216], "ISO-8859-1"));
        p.quit();
    }

    /** The score table after the Single level menu, on no downloaded map: rating 0, as for the campaign. */
    @Test
    public void pagesAfterSingleLevel() throws Exception {
        Phone p = Phone.fresh();
        p.toMainMenu();
        p.tap(Phone.DOWN);
        // go waits for screen 6 and for keys to be taken; SOFT_RIGHT returns to the main menu
        // (action 0).
        p.go('5', 6);
        p.go(Phone.SOFT_RIGHT, 0);
        // tapUntil stops as soon as cursorRow reaches 4, whichever row the main menu came back on.
        p.tapUntil(Phone.DOWN, "row 4", () -> p.canvas.panel.cursorRow == 4);
        p.go('5', 45);
        p.tap('5');
        assertEquals("http://studio.example/wap/?p=score&game=0&mid=" + p.canvas.panel.playerId
                + "&rating=0&page=0&count=25&center=1", p.url());
        p.quit();
    }

    /** Runs one script op (its length, code and data after a leading byte) as the server's answer does. */
    private static void runScript(GameScreen game, byte[] op) {
        // The op overwrites the start of saveBuffer; bytes past op.length, such as the link placed
        // by pages, stay.
        System.arraycopy(op, 0, game.saveBuffer, 0, op.length);
        game.scriptLength = 1;
        // Reading starts at index 1, after the leading byte; opIndex and subStep go to 0 so the op
        // runs from its first step whatever script ran before.
        game.scriptPos = 1;
        game.opIndex = 0;
        game.subStep = 0;
        game.runScript();
    }
}
