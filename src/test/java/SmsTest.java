/*
 * Drives purchase and entry SMS flows and checks the texts the game sends and the state it keeps.
 * The SMS connection appends each message to a log file as an address, a tab and the text.
 * toMainMenu deletes that log in the home directory before each run, and sent() reads it back.
 * Private GameScreen fields such as flag, constTable and flagR are read and set by reflection.
 * After every test, quit() clears the sms.log property and closes the phone, so one test's
 * redirect of the log cannot reach the next.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Purchase and entry SMS through the SMS service stand-in; the code check and the licence bits. */
public class SmsTest {
    /**
     * Set by toMainMenu; it stays null if a test fails before that, which is why quit() checks it.
     */
    private Phone phone;
    private File log;

    @After
    public void quit() {
        System.clearProperty("sms.log");
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void purchase() throws Exception {
        toMainMenu(null);
        down(2);
        phone.press(Phone.FIRE);
        phone.waitForScreen(66);
        phone.press(Phone.FIRE);
        phone.waitForScreen(34);
        phone.press(Phone.FIRE);
        phone.waitForScreen(37);
        // The challenge is key raised to t[25] modulo t[26], written in decimal.
        short[] t = (short[]) get("constTable");
        int key = (Integer) get("flag");
        String challenge = BigInteger.valueOf(key).modPow(BigInteger.valueOf(t[25]), BigInteger.valueOf(t[26])).toString();
        // Exactly one SMS goes to 3333, with the player id and then that challenge at the end.
        assertEquals(Collections.singletonList("sms://3333\tBUY 43 0 aow22 lic1 " + phone.canvas.panel.playerId + " " + challenge), sent());
        // Three wrong codes: flag still holds the key after the first and second, and is 0 after
        // the third.
        for (int miss = 1; miss <= 3; miss++) {
            phone.press(Phone.FIRE);
            phone.waitForScreen(84);
            phone.press("1234");
            phone.press('*');
            phone.waitForScreen(77);
            assertEquals(miss < 3 ? key : 0, get("flag"));
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(78);
        phone.press(Phone.FIRE);
        phone.waitForScreen(0);
        down(2);
        phone.press(Phone.FIRE);
        phone.waitForScreen(66);
        // After the failed entries both values stay 0, and the same menu row still leads to screen
        // 66.
        assertEquals(0, phone.canvas.panel.cameraY2);
        assertEquals(0, phone.canvas.panel.phase);
    }

    @Test
    public void entrySms() throws Exception {
        toMainMenu(new File("src/test/resources/links.jad").getAbsolutePath());
        down(7);
        phone.press(Phone.FIRE);
        phone.waitForScreen(62);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForScreen(34);
        phone.press(Phone.FIRE);
        phone.waitForScreen(62);
        // This text is sent as it stands, with no player id or challenge added.
        assertEquals(Collections.singletonList("sms://3333\tGAME TWO"), sent());
    }

    @Test
    public void tariffList() throws Exception {
        toMainMenu(null);
        // setAction jumps straight to screen 59 instead of reaching it through the menus.
        phone.canvas.panel.setAction(59, true);
        phone.waitForScreen(59);
        down(1);
        phone.press(Phone.FIRE);
        phone.waitForScreen(34);
        phone.press(Phone.FIRE);
        phone.waitForScreen(38);
        // This goes to 2222 with cash in place of lic1, and no challenge follows the player id.
        assertEquals(Collections.singletonList("sms://2222\tBUY 43 0 aow22 cash " + phone.canvas.panel.playerId), sent());
    }

    @Test
    public void failedSend() throws Exception {
        toMainMenu(null);
        // The property is set after toMainMenu, so the log deleted there is still the
        // home-directory one. The path names a directory that is not expected to exist, so opening
        // the file in send throws and the send fails.
        System.setProperty("sms.log", new File("target/no-such-dir/sms.log").getAbsolutePath());
        down(2);
        phone.press(Phone.FIRE);
        phone.waitForScreen(66);
        phone.press(Phone.FIRE);
        phone.waitForScreen(34);
        phone.press(Phone.FIRE);
        phone.waitForScreen(35);
        // A failed send shows screen 35 with lastResult 9, and it sets neither flag nor flagR.
        assertEquals(9, phone.canvas.panel.lastResult);
        assertEquals(0, get("flag"));
        assertEquals((byte) 0, get("flagR"));
    }

    @Test
    public void codeCheckAndLicenceBits() throws Exception {
        toMainMenu(null);
        down(2);
        phone.press(Phone.FIRE);
        phone.waitForScreen(66);
        phone.press(Phone.FIRE);
        phone.waitForScreen(34);
        phone.press(Phone.FIRE);
        phone.waitForScreen(37);
        phone.press(Phone.FIRE);
        phone.waitForScreen(84);
        short[] t = (short[]) get("constTable");
        set("flag", BigInteger.valueOf(1234 - 1000).modPow(BigInteger.valueOf(t[27]), BigInteger.valueOf(t[28])).intValue());
        phone.press("12349");
        phone.press('*');
        phone.waitForScreen(76);
        phone.press(Phone.FIRE);
        phone.waitForScreen(0);
        // An accepted code sets both values to 1 and clears flag.
        assertEquals(1, phone.canvas.panel.cameraY2);
        assertEquals(1, phone.canvas.panel.phase);
        assertEquals(0, get("flag"));
        down(2);
        phone.press(Phone.FIRE);
        phone.waitForScreen(66);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(0);
        // Setting cameraY2 to 3 and phase to 2 directly changes where the same row leads: screen
        // 80 instead of 66.
        phone.canvas.panel.cameraY2 = 3;
        phone.canvas.panel.phase = 2;
        phone.press(Phone.FIRE);
        phone.waitForScreen(80);
    }

    /**
     * Starts a phone, from the given JAD if there is one, and presses FIRE through screens 63, 48,
     * 60 and 27 to screen 0. The log is deleted after the start, so it can only hold messages from
     * this test.
     */
    private void toMainMenu(String jad) throws Exception {
        phone = jad == null ? Phone.fresh() : Phone.fresh(jad);
        log = new File(System.getProperty("user.home"), "sms.log");
        log.delete();
        phone.waitForScreen(63);
        phone.press(Phone.FIRE);
        phone.waitForScreen(48);
        phone.press(Phone.FIRE);
        phone.waitForScreen(60);
        phone.press(Phone.FIRE);
        phone.waitForScreen(27);
        phone.press(Phone.FIRE);
        phone.waitForScreen(0);
    }

    /** Menu rows: a tap moves the cursor one row, a held key several. */
    private void down(int rows) throws Exception {
        for (int i = 0; i < rows; i++) {
            // Press and release go straight to the canvas. The loop waits for cursorRow to leave
            // the row read here before the next press, so each step moves exactly one row.
            int row = phone.canvas.panel.cursorRow;
            phone.canvas.keyPressed(Phone.DOWN);
            phone.canvas.keyReleased(Phone.DOWN);
            phone.waitFor("the next row", () -> phone.canvas.panel.cursorRow != row, 10000);
            Thread.sleep(250);
        }
    }

    private List<String> sent() throws Exception {
        // An absent log means nothing was sent, so this returns an empty list rather than failing.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /**
     * Reads a declared GameScreen field of the panel, private ones included. Primitives come back
     * boxed, hence the Integer and Byte comparisons in the tests.
     */
    private Object get(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(phone.canvas.panel);
    }

    /**
     * setInt needs an int field; here it is used only for flag.
     */
    private void set(String name, int value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(phone.canvas.panel, value);
    }
}
