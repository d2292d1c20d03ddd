/*
 * Checks the sound toggle and app pause. Each one closes the SoundPlayer and clears the canvas's
 * private soundPlayer field, which player reads by reflection; turning sound back on starts a new
 * player. Then parses the three embedded tracks as MIDI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

public class MusicTest {
    @Test
    public void toggleAndPauseStopPlayer() throws Exception {
        Phone phone = Phone.fresh();
        phone.toMainMenu();
        SoundPlayer first = player(phone);
        assertEquals(Player.STARTED, first.playerState());
        assertEquals(4, phone.canvas.volumeLevel);
        for (int i = 0; i < 3; i++) {
            phone.tap(Phone.DOWN);
        }
        // Three DOWN taps and FIRE open screen 11, where each FIRE toggles sound off, then on.
        phone.go(Phone.FIRE, 11);
        phone.tap(Phone.FIRE);
        assertNull(player(phone));
        assertEquals(Player.CLOSED, first.playerState());
        assertEquals(0, phone.canvas.volumeLevel);
        phone.tap(Phone.FIRE);
        SoundPlayer second = player(phone);
        assertEquals(Player.STARTED, second.playerState());
        assertNotSame(first, second);

        phone.host.pauseApp();
        assertEquals(Player.CLOSED, second.playerState());
        // The field is cleared some time after pauseApp closes the player, so the test waits 500
        // ms.
        Thread.sleep(500);
        assertNull(player(phone));
        phone.host.startApp();
        phone.waitFor("the music again", () -> player(phone) != null && player(phone).playerState() == Player.STARTED, 5000);
        phone.quit();

        for (int i = 0; i < 3; i++) {
            // Each track is the slice of soundData starting at trackOffsets[i], trackLengths[i]
            // bytes long, and must parse as a sequence longer than one second (1,000,000
            // microseconds).
            Sequence track = MidiSystem.getSequence(new ByteArrayInputStream(GameCanvas.soundData,
                    GameCanvas.trackOffsets[i], GameCanvas.trackLengths[i]));
            assertTrue(track.getTracks().length > 0 && track.getMicrosecondLength() > 1000000);
        }
    }

    private static SoundPlayer player(Phone phone) throws Exception {
        return (SoundPlayer) Phone.field(phone.canvas, "soundPlayer");
    }
}
