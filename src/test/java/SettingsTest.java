/*
 * Checks that menu choices survive a quit and a new start, and that a settings record cut back to
 * an older, shorter layout still loads. Each test drives the running MIDlet through Phone,
 * snapshots what it expects from the canvas, quits, starts again and compares. The second test
 * edits the record store between the two runs with read and write, which both work on record 1 of
 * an existing store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileWriter;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void keptAfterRestart() throws Exception {
        Phone phone = Phone.fresh();
        phone.waitForStart();
        phone.waitForScreen(63);
        Thread.sleep(500);
        phone.go(Phone.FIRE, 48);
        phone.tap(Phone.DOWN);
        phone.go(Phone.FIRE, 60);
        phone.go(Phone.FIRE, 27);
        phone.go(Phone.FIRE, 0);
        for (int i = 0; i < 3; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.go(Phone.FIRE, 11);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals(0, phone.canvas.gameSpeed);
        // The snapshot is taken before quit because the second run is compared against it rather
        // than against fixed strings.
        String[][] region = copy(phone.canvas.localizedStrings);
        phone.quit();

        phone = Phone.start();
        phone.waitForStart();
        // The second start waits for screen 27 where the first waited for 63, so the stored
        // settings take it past the opening screens.
        phone.waitForScreen(27);
        assertEquals(1, phone.canvas.activeIndex);
        assertEquals(0, phone.canvas.gameSpeed);
        assertEquals(1, phone.canvas.graphicsQuality);
        assertArrayEquals(region, phone.canvas.localizedStrings);
        phone.quit();
    }

    @Test
    public void oldStoreReadsRegionAgain() throws Exception {
        // An older store holds no session int, so it matches only a MIDlet without a version.
        try (FileWriter jad = new FileWriter("target/unversioned.jad")) {
            jad.write("MIDlet-Name: aow22\n");
        }
        Phone phone = Phone.fresh("target/unversioned.jad");
        phone.toMainMenu();
        String[][] region = copy(phone.canvas.localizedStrings);
        phone.quit();
        // Arrays.copyOf below keeps 13 + 200 + 13 + 8 = 234 bytes of this record and drops
        // everything from the version byte on.
        byte[] record = read("aow222");
        // An older store ends before the version byte: 13 bytes of fields, 100 empty map slots,
        // the name (12 + 1) and the start time.
        write("aow222", Arrays.copyOf(record, 13 + 200 + 13 + 8));

        phone = Phone.start("target/unversioned.jad");
        phone.waitForStart();
        phone.waitForScreen(27);
        // The shortened record gives activeIndex 0, where the full record in keptAfterRestart
        // gives 1, yet the region strings still come back.
        assertEquals(0, phone.canvas.activeIndex);
        assertArrayEquals(region, phone.canvas.localizedStrings);
        assertEquals(-1, Phone.field(phone.canvas.panel, "singleModeStage"));
        phone.quit();
    }

    /**
     * Each row is cloned so the snapshot holds its own arrays, and later writes into the canvas
     * table cannot change it. The Strings themselves are shared, since they are immutable.
     */
    private static String[][] copy(String[][] table) {
        String[][] copy = new String[table.length][];
        for (int i = 0; i < table.length; i++) {
            copy[i] = table[i].clone();
        }
        return copy;
    }

    private static byte[] read(String name) throws Exception {
        // false means the store is not created, so a missing store throws
        // RecordStoreNotFoundException instead of yielding an empty one.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private static void write(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // setRecord replaces record 1 in place and keeps its id, so the next start reads the
        // shortened bytes from the same slot.
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }
}
