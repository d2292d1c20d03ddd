/*
 * Runs the game as a MIDlet. The first startApp takes the Display, creates the GameCanvas and
 * starts it on its own thread; later calls resume it. pauseApp and destroyApp forward to the
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppHost extends MIDlet {
    Display display;
    private GameCanvas canvas;

    protected final void startApp() {
        if (this.canvas == null) {
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas(this);
            new Thread(this.canvas).start();
        } else {
            this.canvas.resume();
        }
    }

    protected final void pauseApp() {
        this.canvas.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        this.canvas.quit();
    }
}
