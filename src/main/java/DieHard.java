/*
 * MIDlet that creates the shared Display2 canvas and starts a thread running GameScreen.run; when
 * that returns, the thread cleans up the canvas, clears the reference and destroys the
 * application.
 */
import javax.microedition.midlet.MIDlet;

public final class DieHard extends MIDlet implements Runnable {
    public static boolean coreImagesPending = true;
    private Thread thread;
    public static Display2 canvas;

    public DieHard() {
        canvas = new Display2(this);
        (this.thread = new Thread(this)).start();
    }

    public final void startApp() {
    }

    public final void quit() {
        notifyDestroyed();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean condition) {
    }

    public final void run() {
        GameScreen.run();
        canvas.cleanup();
        canvas = null;
        quit();
    }
}
