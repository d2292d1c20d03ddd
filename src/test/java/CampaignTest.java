/*
 * Drives one phone through a campaign in name order, each test going on from the screen the last
 * one left. A new game loads the first level, and the key codes toggle the pause flag, clear the
 * fog, add money and win. The win leads to the next level. On stage 1 the demo's tick cap shows
 * screen 29, and winning that stage again leads to screen 29 rather than a wider level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new campaign, the cheat codes, the next level and the demo limits, on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    private static Phone phone;
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.fresh();
        canvas = phone.canvas;
        phone.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        phone.quit();
    }

    /** Waits for the level's objective message and closes it. */
    private static void closeObjective() throws Exception {
        // Screen 18 with gamePhase 0 is the objective message over the level; the long wait covers
        // the level's loading.
        phone.waitFor("the objective", () -> canvas.panel.action == 18 && canvas.gamePhase == 0, 20000);
        phone.toPlay();
    }

    @Test
    public void a_newGameLoadsTheFirstLevel() throws Exception {
        // Campaign (row 0): with nothing saved its menu is skipped for the difficulty screen
        phone.tapUntil(Phone.FIRE, "difficulty", () -> canvas.panel.action == 10);
        // One step down on the difficulty screen; the asserts below expect difficulty 1 from it.
        phone.tap(Phone.DOWN);
        phone.toPlay();
        assertEquals(0, canvas.panel.mode);
        assertEquals(0, canvas.panel.stage);
        assertEquals(1, canvas.panel.difficulty);
        assertEquals(22, canvas.engine.width);
        assertEquals(16, canvas.engine.height);
        closeObjective();
        // the script placed both sides: the player (side 1) 6 soldiers and 3 buildings
        assertEquals(6, canvas.statusValues[1][0]);
        assertEquals(3, canvas.statusValues[1][1]);
        assertEquals(2, canvas.statusValues[0][1]);
        // canvas.score counts the battle's ticks here, so a rise of more than ten shows the game
        // is running.
        int tick = canvas.score;
        phone.waitFor("ticks", () -> canvas.score > tick + 10, 5000);
    }

    @Test
    public void b_cheatCodes() throws Exception {
        boolean flag = canvas.pausedFlag;
        // Each code is typed as digits in play; 37971 only flips pausedFlag, whichever way it
        // stood.
        phone.press("37971");
        assertNotEquals(flag, canvas.pausedFlag);

        phone.press("37973");
        // All bits set in a fog word mean in sight, so -1 in the first word and in word 3, row
        // 127, shows the player's plane filled.
        assertEquals(-1, canvas.fogPlanes[1][0][0][0]);
        assertEquals(-1, canvas.fogPlanes[1][0][3][127]);

        int money = canvas.statusValues[1][4];
        phone.press("37977");
        int gain = canvas.statusValues[1][4] - money;
        // The gain is checked against a window from 5000 up to 5300 rather than an exact sum.
        assertTrue("gain " + gain, gain >= 5000 && gain < 5300);

        // a code broken by another key does nothing
        phone.press("37959");
        // The code is cut off by a different digit, so the win code's effect must not happen:
        // state stays 0.
        assertEquals(0, canvas.engine.state);

        // Screen 25 with engine state 1 is the pair the battle tests read as the player's win.
        phone.press("37979");
        phone.waitForScreen(25);
        assertEquals(1, canvas.engine.state);
    }

    @Test
    public void c_winningOpensTheNextLevel() throws Exception {
        phone.tapUntil(Phone.FIRE, "results", () -> canvas.panel.action == 12);
        phone.tapUntil(Phone.FIRE, "next level", () -> canvas.panel.action == 9);
        assertEquals(1, canvas.panel.stage);
        phone.toPlay();
        assertEquals(24, canvas.engine.width);
        closeObjective();
    }

    @Test
    public void d_demoStopsOnStageOne() throws Exception {
        assertEquals(0, canvas.panel.phase);
        assertEquals(1, canvas.panel.stage);
        // The condition raises score to at least 2495 on each check, so the 2500-tick cap is
        // reached within a few ticks and screen 29 appears.
        phone.waitFor("2500 ticks", () -> {
            canvas.score = Math.max(canvas.score, 2495);
            return canvas.panel.action == 29;
        }, 5000);
        assertEquals(0, canvas.gamePhase);
    }

    @Test
    public void e_stageCapHoldsAfterAWin() throws Exception {
        // The right soft key leaves screen 29 for the main menu.
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitForScreen(0);
        // Campaign: continue from the level reached
        phone.tapUntil(Phone.FIRE, "campaign", () -> canvas.panel.action == 4);
        phone.tapUntil(Phone.FIRE, "level intro", () -> canvas.panel.action == 9);
        assertEquals(1, canvas.panel.stage);
        phone.toPlay();
        closeObjective();
        phone.press("37979");
        phone.waitForScreen(25);
        phone.tapUntil(Phone.FIRE, "results", () -> canvas.panel.action == 12);
        // After the win on stage 1 the results lead to screen 29, and the width of 24 shows the
        // stage-1 level is still loaded.
        phone.tapUntil(Phone.FIRE, "purchase", () -> canvas.panel.action == 29);
        assertEquals(24, canvas.engine.width);
    }
}
