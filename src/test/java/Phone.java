import java.io.File;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Starts the game's MIDlet in MicroEmulator's headless emulator, in this JVM, and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final File HOME = new File("target/phone-home");
    static final String JAD = "src/main/resources/AppHost.jad";

    final AppHost host;
    final GameCanvas canvas;

    private Phone(AppHost host, GameCanvas canvas) {
        this.host = host;
        this.canvas = canvas;
    }

    /** A phone whose record stores start empty. */
    static Phone fresh() throws Exception {
        return fresh(properties != null ? properties.getPath() : JAD);
    }

    /** A phone whose record stores start empty, and whose MIDlet has the properties of a JAD file. */
    static Phone fresh(String jad) throws Exception {
        delete(new File(HOME, ".microemulator"));
        return start(jad);
    }

    /** Starts the MIDlet again on the record stores the last one left. */
    static Phone start() throws Exception {
        return start(properties != null ? properties.getPath() : JAD);
    }

    /** Starts the MIDlet again with the app properties of the given JAD file. */
    static Phone start(String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
        Object before = MIDletBridge.getCurrentMIDlet();
        URLS.clear();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AppHost", "--propertiesjad", jad});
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
    void press(int keyCode) throws Exception {
        waitForKeys();
        canvas.keyPressed(keyCode);
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }

    void press(String digits) throws Exception {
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

    /** Waits until the screen takes keys: none while a menu fades in or scrolls. */
    private void waitForKeys() throws Exception {
        waitFor("the screen to take keys", () -> (Short) field(canvas.panel, "actionId") < 0
                && (Integer) field(canvas.panel, "highlight") == 0, 10000);
    }

    /** Waits until the menu shows the given screen. */
    void waitForScreen(int action) throws Exception {
        waitFor("screen " + action, () -> canvas.panel != null && canvas.panel.action == action, 20000);
    }

    /** Ends the MIDlet as the phone does when it is closed. */
    void quit() {
        host.destroyApp(true);
    }

    /** Taps a key until the condition holds; a menu takes no keys while its screen fades in. */
    void tapUntil(int keyCode, String what, Condition condition) throws Exception {
        for (int i = 0; i < 40 && !condition.holds(); i++) {
            tap(keyCode);
            Thread.sleep(150);
        }
        waitFor(what, condition, 1000);
    }

    /** Confirms the current screen until play runs (phase 1). */
    void toPlay() throws Exception {
        tapUntil(FIRE, "play", () -> canvas.gamePhase == 1);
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

    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    private static final List<String> URLS = new Vector<>();

    static {
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith(REQUEST)) {
                URLS.add(text.substring(REQUEST.length()));
            }
        });
    }

    /** Presses and releases a key within one frame: the game takes it exactly once. */
    void tap(int keyCode) throws Exception {
        waitForKeys();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Taps 5 through the first-run screens, or the welcome screen, to the main menu. */
    void toMainMenu() throws Exception {
        waitFor("the end of loading", () -> canvas.signature == 0, 20000);
        for (int screen : canvas.panel.action == 63 ? new int[] {48, 60, 27, 0} : new int[] {0}) {
            tap('5');
            waitForScreen(screen);
        }
    }

    /** The next URL the MIDlet handed to platformRequest (the emulator reports each one as a message). */
    String url() throws Exception {
        waitFor("a platform request", () -> !URLS.isEmpty(), 5000);
        return URLS.remove(0);
    }

    /** Taps a key and waits until the menu shows the given screen and takes keys again. */
    void go(int keyCode, int action) throws Exception {
        tap(keyCode);
        waitForScreen(action);
        Thread.sleep(500);
    }

    /** Waits until loading has ended and the stored settings are read. */
    void waitForStart() throws Exception {
        waitFor("the end of loading", () -> (Boolean) field(canvas, "started"), 20000);
    }

    /** A field that only the game's own class reads. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** App properties (a JAD file, e.g. link_port) for the phones started from here on, or null for none. */
    static File properties;
}
