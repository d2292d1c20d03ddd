/*
 * Runs the game against a GameServer on a free port that serves maps from stubs/maps. The JVM's
 * http.proxyHost and http.proxyPort properties point at it, so the MIDlet's HTTP requests reach
 * it. Each test starts a fresh phone at the main menu, and After quits it and stops the server.
 * Tests move through menus with press, which holds keys, and with waitForScreen. They then check
 * what the server received (bugs, scores), what the game shows, and whether the downloaded map's
 * record store file STORE exists; a score sent by SMS is looked for in sms.log under user.home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ServerTest {
    /**
     * Record store file of a downloaded map; tests use its presence to see whether the map is
     * kept.
     */
    private static final File STORE = new File("target/phone-home/.microemulator/suite-null/aow2200.rs");
    private GameServer server;
    private Phone phone;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, read back with port().
        server = new GameServer(0, new File("stubs/maps"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        phone = Phone.fresh();
        // A fresh phone shows these first-run screens in turn before the main menu (0).
        for (int screen : new int[] {63, 48, 60, 27}) {
            phone.waitForScreen(screen);
            phone.press(Phone.FIRE);
        }
        phone.waitForScreen(0);
    }

    @After
    public void stop() {
        phone.quit();
        server.stop();
    }

    @Test
    public void bugReport() throws Exception {
        phone.press('1');
        phone.waitFor("the form", () -> phone.host.display.getCurrent() instanceof Form, 5000);
        Form form = (Form) phone.host.display.getCurrent();
        // Form items: 0 is the model field, 1 the description, 3 the status text.
        StringItem status = (StringItem) form.get(3);
        // Sending with both fields empty is refused and the status asks for the model; with only
        // the model filled in, it asks for the description.
        command(form, "Отправить");
        assertEquals("Введите модель телефона", status.getText());
        ((TextField) form.get(0)).setString("N6230 Ёлка");
        command(form, "Отправить");
        assertEquals("Введите описание бага", status.getText());
        ((TextField) form.get(1)).setString("Карта не грузится");
        command(form, "Отправить");
        // The answer comes asynchronously; the status names bug 1, and the server got the model
        // and description with their non-Latin letters intact.
        phone.waitFor("the answer", () -> status.getText().startsWith("Баг"), 10000);
        assertEquals("Баг №1 успешно отправлен", status.getText());
        assertEquals("N6230 Ёлка", server.bugs.get(0).model);
        assertEquals("Карта не грузится", server.bugs.get(0).description);

        // Back returns to the canvas; '9' there reopens the same Form instance with the model
        // still filled in, so only the description changes.
        command(form, "Назад");
        phone.waitFor("the game", () -> phone.host.display.getCurrent() == phone.canvas, 5000);
        phone.press('9');
        phone.waitFor("the form", () -> phone.host.display.getCurrent() == form, 5000);
        ((TextField) form.get(1)).setString("Сейв");
        command(form, "Отправить");
        phone.waitFor("the answer", () -> status.getText().startsWith("Баг №2"), 10000);
        assertEquals("Сейв", server.bugs.get(1).description);
        // The second report also carries 19 bytes of data.
        assertEquals(19, server.bugs.get(1).data.length);
    }

    @Test
    public void onlineMaps() throws Exception {
        downloadFirstMap();
        assertTrue(STORE.exists());
        // Through Single level, Server maps and the first map again, screen 55 shows once more.
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        phone.tap(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(8);
        phone.press(Phone.FIRE);
        phone.waitForScreen(55);

        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        playDownloadedMap();
        // Stage 8 and a board width of 26 come from the downloaded map.
        assertEquals(8, phone.canvas.panel.stage);
        assertEquals(26, phone.canvas.panel.board.width);

        // Game menu, row 3, then screens 19 and 0 leave the game.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(1);
        for (int i = 0; i < 3; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(19);
        phone.press(Phone.FIRE);
        phone.waitForScreen(0);
        phone.tap(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        // The third row of the Single level menu leads through 57 and 58 to 44, after which STORE
        // is gone.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(57);
        phone.press(Phone.FIRE);
        phone.waitForScreen(58);
        phone.press(Phone.FIRE);
        phone.waitForScreen(44);
        assertFalse(STORE.exists());
    }

    /** A map whose name is 128 characters or more: listed and kept under that name. */
    @Test
    public void mapWithALongName() throws Exception {
        // 130 'a' characters, more than a signed byte can count.
        String name = new String(new char[130]).replace('\0', 'a');
        // Keeps map 1's data, with only its name changed.
        server.maps.put(1, new GameServer.StoredMap(1, name, server.maps.get(1).data));
        downloadFirstMap();
        assertEquals(name, ((String[][]) field("cells"))[0][0]);
        assertEquals(name, ((String[]) field("mapNames"))[0]);
    }

    /** A downloaded map won, its score sent over the Internet; won again, its score sent by SMS. */
    @Test
    public void scoreOfDownloadedMap() throws Exception {
        // sms.log is deleted first so that its absence after the first send shows no SMS went out.
        File log = new File(System.getProperty("user.home"), "sms.log");
        log.delete();
        downloadFirstMap();
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        GameScreen panel = phone.canvas.panel;
        // Row 0 of screen 13 sends over HTTP; the server records the entered name, the score from
        // the player's status slot, 1 and the playerId.
        winAndSend(0);
        phone.waitForScreen(40);
        assertArrayEquals(new String[] {"Адимрф", "" + phone.canvas.statusValues[phone.canvas.playerSlot][9], "1", "" + panel.playerId},
                server.scores.get(0));
        assertFalse(log.exists());

        phone.press(Phone.FIRE);
        phone.waitForScreen(0);
        phone.tap(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        // Row 1 sends by SMS: the log holds one line with the number, the player id and the packet
        // bytes as text, and the server still has one score.
        winAndSend(1);
        phone.waitForScreen(40);
        String packet = new String(panel.packet, 0, panel.packetLength, "ISO-8859-1");
        assertEquals(Collections.singletonList("sms://1111\tBUY 43 0 aow22 score " + panel.playerId + " " + packet),
                Files.readAllLines(log.toPath()));
        assertEquals(1, server.scores.size());
    }

    /** From the Single level menu: the downloaded map won (cheat code), its score sent the way of screen 13's row. */
    private void winAndSend(int way) throws Exception {
        playDownloadedMap();
        phone.press("37979");
        // The key sequence 37979 ends the level at screen 25; 500 ms pass before the next key.
        phone.waitForScreen(25);
        Thread.sleep(500);
        phone.go(Phone.FIRE, 12);
        // Screens 12, 33 and 13 lead to the choice of how to send; the DOWN taps pick the row.
        phone.go(Phone.FIRE, 33);
        phone.go(Phone.FIRE, 13);
        for (int i = 0; i < way; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.go(Phone.FIRE, 46);
        // Six keys give a six-letter name; 1200 ms let the last multi-tap letter commit before
        // SOFT_LEFT accepts it.
        phone.press("234567");
        Thread.sleep(1200);
        phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void serverStopped() throws Exception {
        // With the server stopped the request fails and screen 61 shows.
        server.stop();
        serverMaps();
        phone.waitForScreen(61);
    }

    /** A map list that ends early, before its data length or within its data, is a failed connection. */
    @Test
    public void answerCutShort() throws Exception {
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Bytes of the real answer to pass on: 0 for the first request, 12 for every later one.
        int[] keep = {0, 12};
        cut.createContext("/", ex -> {
            // Fetches the whole answer from the GameServer, used as proxy; a request sent to a
            // proxy carries the absolute URL, so the URI works as a URL.
            Proxy stub = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
            URLConnection whole = new URL(ex.getRequestURI().toString()).openConnection(stub);
            byte[] answer = new byte[whole.getContentLength()];
            new DataInputStream(whole.getInputStream()).readFully(answer);
            answer = Arrays.copyOf(answer, keep[0]);
            keep[0] = keep[1];
            // -1 tells HttpServer to send no body for an empty answer; 0 would mean a chunked
            // answer.
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        cut.start();
        System.setProperty("http.proxyPort", "" + cut.getAddress().getPort());
        try {
            // Round one gets an empty answer, round two only the first 12 bytes; both must end on
            // screen 61, and FIRE returns to the main menu.
            for (int i = 0; i < 2; i++) {
                serverMaps();
                phone.waitForScreen(61);
                phone.press(Phone.FIRE);
                phone.waitForScreen(0);
            }
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void serverMessages() throws Exception {
        // News posted before the request shows on screen 49 when the map list is asked for.
        post("Server news");
        serverMaps();
        phone.waitForScreen(49);
        LevelLoader hud = phone.canvas.panel.hud;
        assertEquals("Server news", new String(hud.charCodes[1], hud.sizes[1][216], hud.sizes[1][217] - hud.sizes[1][216], "ISO-8859-1"));
        phone.press(Phone.FIRE);
        // back where the request began: the Single level menu, on Server maps
        phone.waitForScreen(6);
        assertEquals(1, phone.canvas.panel.cursorRow);

        // A news text with a second line: that line becomes the message's link, shown on screen
        // 51.
        post("New maps\nhttp://studio.example/maps");
        phone.press(Phone.FIRE);
        phone.waitForScreen(51);
        assertEquals("http://studio.example/maps", field("messageText"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(0);

        // The list loads, then map 1 is removed on the server, so the download after screen 54
        // gets a message (49) instead and nothing is stored.
        serverMaps();
        phone.waitForScreen(8);
        server.maps.remove(1);
        phone.press(Phone.FIRE);
        phone.waitForScreen(54);
        phone.press(Phone.FIRE);
        phone.waitForScreen(49);
        assertFalse(STORE.exists());
    }

    private void post(String news) throws Exception {
        // Posts straight to the server, bypassing the proxy properties set for the MIDlet, and
        // needs a 200 answer.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/news").openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write(news.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    private Object field(String name) throws Exception {
        // Reads a field of the current GameScreen by reflection.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(phone.canvas.panel);
    }

    /** From the Single level menu: the downloaded map (the level list's second row) played. */
    private void playDownloadedMap() throws Exception {
        phone.press(Phone.FIRE);
        phone.waitForScreen(7);
        // DOWN picks the level list's second row, the downloaded map; loading may take up to 20 s.
        phone.tap(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(10);
        phone.press(Phone.FIRE);
        phone.waitFor("play", () -> phone.canvas.gamePhase == 1, 20000);
    }

    /** From the main menu: the server's first map downloaded and kept (screen 55). */
    private void downloadFirstMap() throws Exception {
        // Screen 8 lists the server's maps; FIRE on the first one, then FIRE on 54, keeps it (55).
        serverMaps();
        phone.waitForScreen(8);
        phone.press(Phone.FIRE);
        phone.waitForScreen(54);
        phone.press(Phone.FIRE);
        phone.waitForScreen(55);
    }

    /** From the main menu: Single level, Server maps. */
    private void serverMaps() throws Exception {
        // Leaves the screen check to the caller: the request can end on the list (8), a failure
        // (61) or a message (49).
        phone.tap(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        phone.tap(Phone.DOWN);
        phone.press(Phone.FIRE);
    }

    private static void command(Form form, String label) throws Exception {
        // Displayable's command list is read by reflection; each command with the label is fired
        // on the display as if chosen, and 300 ms let it act.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, form);
            }
        }
        Thread.sleep(300);
    }
}
