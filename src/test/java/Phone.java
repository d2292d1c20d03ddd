import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet in MicroEmulator's headless emulator, in this JVM, and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final File HOME = new File("target/phone-home");

    final AppHost host;
    final GameCanvas canvas;

    private Phone(AppHost host, GameCanvas canvas) {
        this.host = host;
        this.canvas = canvas;
    }

    /** A phone whose record stores start empty. */
    static Phone fresh() throws Exception {
        delete(new File(HOME, ".microemulator"));
        return start();
    }

    /** Starts the MIDlet again on the record stores the last one left. */
    static Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AppHost"});
        AppHost host = null;
        for (int i = 0; i < 100 && host == null; i++) {
            Object now = MIDletBridge.getCurrentMIDlet();
            if (now instanceof AppHost && now != before && ((AppHost) now).display != null) {
                host = (AppHost) now;
            } else {
                Thread.sleep(100);
            }
        }
        Phone phone = new Phone(host, null);
        phone.waitFor("the canvas", () -> phone.host.display.getCurrent() instanceof GameCanvas, 20000);
        return new Phone(host, (GameCanvas) host.display.getCurrent());
    }

    /** Presses and releases a key as a player would: held for a few frames. */
    void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }

    void press(String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the menu shows the given screen. */
    void waitForScreen(int action) throws Exception {
        waitFor("screen " + action, () -> canvas.panel != null && canvas.panel.action == action, 20000);
    }

    /** Ends the MIDlet as the phone does when it is closed. */
    void quit() {
        host.destroyApp(true);
    }

    /** Presses and releases a key within one frame: the game takes it exactly once. */
    void tap(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Taps a key until the condition holds; a menu takes no keys while its screen fades in. */
    void tapUntil(int keyCode, String what, Condition condition) throws Exception {
        for (int i = 0; i < 40 && !condition.holds(); i++) {
            tap(keyCode);
            Thread.sleep(150);
        }
        waitFor(what, condition, 1000);
    }

    /** From the first screens to the main menu. */
    void toMainMenu() throws Exception {
        waitFor("the menus", () -> canvas.panel != null && canvas.panel.action >= 0, 20000);
        tapUntil(FIRE, "the main menu", () -> canvas.panel.action == 0);
    }

    /** Confirms the current screen until play runs (phase 1). */
    void toPlay() throws Exception {
        tapUntil(FIRE, "play", () -> canvas.gamePhase == 1);
    }

    /** Reads a field the game keeps private. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
