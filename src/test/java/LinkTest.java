/*
 * Tests the two-player link between two game instances over a local socket on a port chosen per
 * test. Before each test a properties file naming that port is written and handed to Phone, and
 * after it that file is dropped. In the first test a second instance runs in its own JVM as a
 * Peer, driven by text commands through this class's main. That test checks the hosted battle
 * stays the same on both sides, down to the tick, money and unit fields. The other two tests play
 * one side of the link by hand on raw sockets: a joiner refusing headers, and a host resending its
 * header after refusals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The two-player game over GameConfig's link; each test links on a free port of its own (link_port). */
public class LinkTest {
    private int port;

    @Before
    public void properties() throws Exception {
        // Binding port 0 gets a free port from the system; it is closed at once so the game can
        // take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File jad = new File("target/link.jad").getAbsoluteFile();
        try (FileWriter out = new FileWriter(jad)) {
            // link_ports of 1 gives the game one port to try, the one chosen above.
            out.write("link_port: " + port + "\nlink_ports: 1\n");
        }
        Phone.properties = jad;
    }

    @After
    public void noProperties() {
        // Cleared so a later test class builds phones without the link file.
        Phone.properties = null;
    }

    @Test
    public void twoPhonesPlayOneBattleUntilOneQuits() throws Exception {
        try (Peer joiner = new Peer()) {
            Phone host = menu(Phone.fresh());
            // The peer goes to its main menu through the same menu helper, then joins: Two players
            // (row 2), one step down on screen 80, and on through screen 81 to the level screen 9.
            joiner.ask("menu");
            host(host, true);
            joiner.ask("row 2");
            joiner.ask("press " + Phone.FIRE);
            joiner.ask("screen 80");
            joiner.ask("tap " + Phone.DOWN);
            joiner.ask("press " + Phone.FIRE);
            joiner.ask("screen 81");
            joiner.ask("press " + Phone.FIRE);
            joiner.ask("screen 9");
            host.waitForScreen(9);
            host.press(Phone.FIRE);
            joiner.ask("press " + Phone.FIRE);
            GameCanvas c = host.canvas;
            // Waits past tick 20 so both instances are in play before the host issues an order.
            host.waitFor("play", () -> c.gamePhase == 1 && c.score > 20, 20000);

            // Units of side s are numbered s*50+1 to s*50+50, so this is the first unit of the
            // host's side.
            int unit = c.playerSlot * 50 + 1;
            int x = c.unitTable[unit];
            int y = c.unitTable[101 + unit];
            moveTo(host, x, y);
            tap(host, Phone.FIRE);
            moveTo(host, x + 2, y);
            tap(host, Phone.FIRE);
            // Offsets 1717 and 1818 hold a unit's target column and row, so the order has reached
            // the unit table.
            host.waitFor("the order", () -> c.unitTable[1717 + unit] == x + 2 && c.unitTable[1818 + unit] == y, 5000);
            // Up to three presses of the right soft key, stopping once the game menu (screen 1) is
            // up.
            for (int i = 0; i < 3 && host.canvas.panel.action != 1; i++) {
                host.press(Phone.SOFT_RIGHT);
            }
            host.waitForScreen(1);
            joiner.ask("screen 71");
            // Both instances must report the same tick, money and unit hash once the joiner is on
            // screen 71; a single differing byte changes the string.
            assertEquals(battle(host), joiner.ask("battle"));

            joiner.ask("quit");
            // The joiner's quit shows screen 74 on the host.
            host.waitForScreen(74);
            host.quit();
        }
    }

    @Test
    public void aJoinerRefusesAHeaderForAnotherMapOrVersion() throws Exception {
        Phone phone = menu(Phone.fresh());
        int session = phone.canvas.sessionId;
        // Two headers, each of which the phone must refuse with the one-byte reply -1; the second
        // carries session+1 in bytes 3 and 4.
        byte[][] headers = {
            {8, 3, (byte) 231, (byte) (session >> 8), (byte) session, 0, 0, 1, 'h'},
            {7, 0, 0, (byte) (session + 1 >> 8), (byte) (session + 1), 0, 0, 1, 'h'},
        };
        int[] texts = new int[2];
        // The test stands in for the host on the link port.
        try (ServerSocket server = new ServerSocket(port)) {
            server.setSoTimeout(20000);
            for (int i = 0; i < 2; i++) {
                row(phone, 2);
                phone.press(Phone.FIRE);
                phone.waitForScreen(80);
                tap(phone, Phone.DOWN);
                phone.press(Phone.FIRE);
                // The first connection gets only a string and is closed by the phone, which the
                // read of -1 confirms.
                try (Socket lookup = server.accept()) {
                    lookup.setSoTimeout(20000);
                    new DataOutputStream(lookup.getOutputStream()).writeUTF("4242");
                    assertEquals(-1, lookup.getInputStream().read());
                }
                phone.waitForScreen(81);
                phone.press(Phone.FIRE);
                // On the second connection the phone sends byte 1, then reads a header as an int
                // length and its bytes, replies with a length-prefixed -1 and closes.
                try (Socket link = server.accept()) {
                    link.setSoTimeout(20000);
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    DataOutputStream out = new DataOutputStream(link.getOutputStream());
                    out.writeUTF("4242");
                    assertEquals(1, in.read());
                    out.writeInt(headers[i].length);
                    out.write(headers[i]);
                    byte[] reply = new byte[in.readInt()];
                    in.readFully(reply);
                    assertArrayEquals(new byte[] {-1}, reply);
                    assertEquals(-1, in.read());
                }
                phone.waitForScreen(73);
                // actionTarget is the message shown on screen 73, kept for each of the two
                // refusals.
                texts[i] = phone.canvas.panel.actionTarget;
                phone.press(Phone.FIRE);
                phone.waitForScreen(0);
            }
        }
        // The two refusals show different messages, eleven apart.
        assertEquals(texts[0] + 11, texts[1]);
        phone.quit();
    }

    @Test
    public void aHostSendsItsHeaderAndWaitsAgainWhenRefused() throws Exception {
        Phone phone = menu(Phone.fresh());
        // Hosting on the right side; the test then joins twice as the other phone.
        host(phone, false);
        for (int i = 0; i < 2; i++) {
            try (Socket link = connect()) {
                link.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(link.getInputStream());
                DataOutputStream out = new DataOutputStream(link.getOutputStream());
                // The host first sends its playerId as a UTF string, and byte 1 lets it go on to
                // the header.
                assertEquals(String.valueOf(phone.canvas.panel.playerId), in.readUTF());
                out.write(1);
                byte[] header = new byte[in.readInt()];
                in.readFully(header);
                int session = phone.canvas.sessionId;
                // The expected header is fixed except for the session id's high and low bytes at
                // positions 3 and 4.
                assertArrayEquals(new byte[] {7, 0, 0, (byte) (session >> 8), (byte) session, 1, 0, 4, 'k', '6', '1', '0'}, header);
                out.writeInt(1);
                // The refusal is a length of 1 and the byte -1; the host then closes and waits
                // again, as the next loop shows.
                out.write(-1);
                assertEquals(-1, in.read());
            }
        }
        // After both refusals the host is back on screen 67, waiting for a peer.
        phone.waitForScreen(67);
        phone.quit();
    }

    /** From the main menu: Two players, Host game, the level and a side; then it waits for a peer. */
    private static void host(Phone phone, boolean left) throws Exception {
        row(phone, 2);
        phone.press(Phone.FIRE);
        phone.waitForScreen(80);
        phone.press(Phone.FIRE);
        phone.waitForScreen(7);
        phone.press(Phone.FIRE);
        phone.waitForScreen(91);
        // Left is the second row of screen 91.
        if (left) {
            tap(phone, Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(67);
    }

    private Socket connect() throws Exception {
        // Retries up to 101 times, 100 ms apart, as the host may not be listening yet; the last
        // failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The tick, both sides' money and the units' fields. */
    static String battle(Phone phone) {
        GameCanvas c = phone.canvas;
        // Only the first 5151 bytes of the unit table go into the hash.
        return c.score + " " + c.statusValues[0][4] + " " + c.statusValues[1][4] + " " + Arrays.hashCode(Arrays.copyOfRange(c.unitTable, 0, 5151));
    }

    /** Taps a key for less than a frame, so a menu or the cursor moves one step. */
    static void tap(Phone phone, int key) throws InterruptedException {
        // The press lasts 30 ms and the 300 ms pause after it lets the game handle the key before
        // the next tap.
        phone.canvas.keyPressed(key);
        Thread.sleep(30);
        phone.canvas.keyReleased(key);
        Thread.sleep(300);
    }

    /** Moves the menu cursor down to the given row. */
    static void row(Phone phone, int row) throws InterruptedException {
        // At most ten taps; the loop stops quietly if the row is never reached.
        for (int i = 0; i < 10 && phone.canvas.panel.cursorRow != row; i++) {
            tap(phone, Phone.DOWN);
        }
    }

    static void moveTo(Phone phone, int x, int y) throws InterruptedException {
        GameScreen panel = phone.canvas.panel;
        // Columns are matched first, then rows, in at most 40 taps; a cursor that does not get
        // there is not reported here.
        for (int i = 0; i < 40 && (panel.cursorX != x || panel.cursorY != y); i++) {
            tap(phone, panel.cursorX < x ? Phone.RIGHT : panel.cursorX > x ? Phone.LEFT : panel.cursorY < y ? Phone.DOWN : Phone.UP);
        }
    }

    /** From a fresh start to the main menu; then the licence bits are set, from test code. */
    static Phone menu(Phone phone) throws Exception {
        // Screens 63, 48, 60 and 27 each come up on a fresh start and each is passed with FIRE.
        for (int screen : new int[] {63, 48, 60, 27}) {
            phone.waitForScreen(screen);
            phone.press(Phone.FIRE);
        }
        phone.waitForScreen(0);
        // Sets the two low bits of cameraY2.
        phone.canvas.panel.cameraY2 |= 3;
        return phone;
    }

    /** The second instance of the game, in a JVM of its own, driven through main's commands. */
    private static final class Peer implements Closeable {
        private final Process process;
        /**
         * The child's standard input, where commands go; out below reads its standard output.
         */
        private final PrintStream in;
        private final BufferedReader out;

        Peer() throws IOException {
            File dir = new File("target/peer");
            dir.mkdirs();
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "LinkTest", Phone.properties.getPath()).directory(dir).redirectError(new File(dir, "stderr.txt")).start();
            in = new PrintStream(process.getOutputStream(), true);
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }

        String ask(String command) throws IOException {
            in.println(command);
            for (String line; (line = out.readLine()) != null; ) {
                // Lines without either prefix, such as the game's own output, are skipped.
                if (line.startsWith("@ok")) {
                    return line.substring(3).trim();
                }
                if (line.startsWith("@fail")) {
                    throw new AssertionError(command + ": " + line);
                }
            }
            // End of the child's output means the process ended before it answered.
            throw new AssertionError(command + ": the other instance ended");
        }

        public void close() {
            process.destroy();
        }
    }

    public static void main(String[] args) throws Exception {
        Phone.properties = new File(args[0]);
        // Until "menu" there is no phone, so other commands fail with NullPointerException and
        // answer "@fail".
        Phone phone = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.split(" ");
            String reply = "";
            try {
                if (word[0].equals("menu")) {
                    phone = menu(Phone.fresh());
                } else if (word[0].equals("press")) {
                    phone.press(Integer.parseInt(word[1]));
                } else if (word[0].equals("tap")) {
                    tap(phone, Integer.parseInt(word[1]));
                } else if (word[0].equals("row")) {
                    row(phone, Integer.parseInt(word[1]));
                } else if (word[0].equals("screen")) {
                    phone.waitForScreen(Integer.parseInt(word[1]));
                } else if (word[0].equals("battle")) {
                    reply = battle(phone);
                } else if (word[0].equals("quit")) {
                    phone.quit();
                }
                System.out.println("@ok " + reply);
            } catch (Throwable e) {
                System.out.println("@fail " + e);
            }
        }
        // Once the commands end, System.exit stops the JVM even while the game's threads still
        // run.
        System.exit(0);
    }
}
