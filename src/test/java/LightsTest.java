/*
 * The DeviceControl test double records the last lights and level values it was given; both are
 * reset to -1 first. The main menu must leave the level untouched, and play must bring level 100
 * on light 0 within seven seconds.
 */
import static org.junit.Assert.assertEquals;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class LightsTest {
    @Test
    public void keepAliveReachesBacklightOnlyInPlay() throws Exception {
        DeviceControl.lastLights = -1;
        DeviceControl.lastLevel = -1;
        Phone phone = Phone.fresh();
        phone.toMainMenu();
        assertEquals(-1, DeviceControl.lastLevel);
        phone.go(Phone.FIRE, 10);
        phone.tap(Phone.FIRE);
        phone.waitFor("play", () -> phone.canvas.gamePhase == 1, 10000);
        phone.waitFor("the keep-alive", () -> DeviceControl.lastLevel == 100, 7000);
        assertEquals(0, DeviceControl.lastLights);
        phone.quit();
    }
}
