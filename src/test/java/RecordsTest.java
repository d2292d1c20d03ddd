/*
 * Checks two kept records. A miss, stored through a save and reload, survives a restart and lowers
 * the score shown after a win. Multi-tap name entry refuses names shorter than six characters.
 * Values the game keeps privately are read through Phone.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void missKeptAcrossRestartCutsShownScore() throws Exception {
        Phone phone = Phone.fresh();
        phone.toMainMenu();
        phone.go(Phone.FIRE, 10);
        phone.go(Phone.FIRE, 18);
        phone.waitFor("the message", () -> (Byte) Phone.field(phone.canvas.panel, "animFrame") == 0, 5000);
        phone.tap(Phone.FIRE);
        phone.waitFor("play", () -> phone.canvas.gamePhase == 1, 5000);
        // Game menu, row 1, save prompt 65 and back to menu 1; a further FIRE leads to highScore
        // 300, polled for up to 40 s.
        phone.go(Phone.SOFT_RIGHT, 1);
        phone.tap(Phone.DOWN);
        phone.go(Phone.FIRE, 65);
        phone.go(Phone.FIRE, 1);
        phone.tap(Phone.FIRE);
        phone.waitFor("the time kept", () -> (Integer) Phone.field(phone.canvas.panel, "highScore") == 300, 40000);
        phone.quit();

        Phone again = Phone.start();
        again.waitForStart();
        again.waitForScreen(27);
        again.go(Phone.FIRE, 0);
        again.go(Phone.FIRE, 4);
        again.tap(Phone.FIRE);
        again.waitFor("play", () -> again.canvas.gamePhase == 1, 5000);
        // The restarted MIDlet read back one miss.
        assertEquals(1, Phone.field(again.canvas.panel, "misses"));
        // The key sequence 37979 in play ends the level (screen 25).
        again.press("37979");
        again.waitForScreen(25);
        Thread.sleep(500);
        again.go(Phone.FIRE, 12);
        // Worked: at a tick count of 2000, 1000 - 100 = 900, times 9 is 8100, over 10 is 810, over
        // 2 is 405; the expected value uses integer division in this order.
        int score = (1000 - again.canvas.score / 20) * 9 / 10 / 2;
        assertEquals(score, again.canvas.statusValues[again.canvas.playerSlot][9]);
        assertEquals(score, again.canvas.statusValues[0][10]);
        again.quit();
    }

    @Test
    public void multiTapNameShorterThanSixRefused() throws Exception {
        Phone phone = Phone.fresh();
        phone.toMainMenu();
        // the choice of how to send a score, as the end of the campaign or of a downloaded map opens it
        phone.canvas.panel.setAction(13, true);
        phone.waitForScreen(13);
        phone.go(Phone.FIRE, 46);
        // Ten quick taps on one key cycle through its letters and leave one character.
        for (int i = 0; i < 10; i++) {
            phone.tap('2');
        }
        assertText(phone, 0xC1);
        // After 1200 ms the pending letter is committed, so the next '2' starts a new character.
        Thread.sleep(1200);
        phone.tap('2');
        phone.tap('0');
        phone.tap('0');
        assertText(phone, 0xC1, 0xE0, ' ');
        // SOFT_RIGHT removes the trailing space, as the final text shows; three more letters make
        // five, which SOFT_LEFT refuses with screen 43.
        phone.tap(Phone.SOFT_RIGHT);
        phone.tap('3');
        phone.tap('4');
        phone.tap('5');
        phone.go(Phone.SOFT_LEFT, 43);
        // Back on the entry screen the text is kept; a sixth letter lets SOFT_LEFT accept it, with
        // idLength 6.
        phone.go(Phone.FIRE, 46);
        phone.tap('6');
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor("the name taken", () -> phone.canvas.panel.action != 46, 5000);
        assertText(phone, 0xC1, 0xE0, 0xE4, 0xE8, 0xEC, 0xF0);
        assertEquals((byte) 6, Phone.field(phone.canvas.panel, "idLength"));
        phone.quit();
    }

    private static void assertText(Phone phone, int... expected) throws Exception {
        byte[] text = (byte[]) Phone.field(phone.canvas.panel, "inputText");
        int length = (Byte) Phone.field(phone.canvas.panel, "inputLength");
        int[] shown = new int[length];
        for (int i = 0; i < length; i++) {
            // Masked with 255 so codes above 127 compare as 0 to 255.
            shown[i] = text[i] & 255;
        }
        assertArrayEquals(expected, shown);
    }
}
