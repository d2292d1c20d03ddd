/*
 * Plays one music track through a MIDP Player, built from the slice of GameCanvas.soundData that
 * trackOffsets and trackLengths give for the current musicTrack. The constructor realizes and
 * prefetches at once. Any failure leaves player null, which playerState reports as CLOSED.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    Player player;
    VolumeControl volumeControl;

    public SoundPlayer(String contentType) {
        try {
            // The track is read when the object is built, so a later change of musicTrack needs a
            // new SoundPlayer.
            this.player = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.soundData, GameCanvas.trackOffsets[GameCanvas.musicTrack], GameCanvas.trackLengths[GameCanvas.musicTrack]), contentType);
            this.player.realize();
            this.player.prefetch();
        } catch (Exception exception) {
            this.player = null;
        }
    }

    final int playerState() {
        if (this.player == null) {
            return Player.CLOSED;
        }
        return this.player.getState();
    }

    final void start() {
        try {
            // With a null player this throws NullPointerException, which the catch absorbs, so
            // start and stop then do nothing.
            this.player.start();
        } catch (Exception exception) {
            return;
        }
    }

    final void stop() {
        try {
            this.player.stop();
        } catch (Exception exception) {
            return;
        }
    }
}
