/*
 * Runs a fixed-rate game loop on its own thread. After start, each pass calls the subclass's
 * update with the time since the last pass, paints, and sleeps out the rest of frameDelay. The
 * constructor puts the canvas size in statics that other classes read for their bounds, and quit
 * stops the loop and ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas with the game loop: every frameDelay ms it calls update with the ms since the
 * previous call, then repaints.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * MainCanvas.update's fixed-point steps overflow for a longer frame.
     */
    private static int maxDelta = 206;
    /**
     * Set when the class is initialised, so elapsedTime counts from then and is shared by every
     * canvas.
     */
    private static long startTime = System.currentTimeMillis();

    /**
     * Each constructor overwrites these, so the last canvas built sets the size that every reader
     * sees.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    public static int halfWidth;
    public static int halfHeight;

    public static int softKeyLeft;
    public static int softKeyRight;
    public static int softKeyMiddle;
    public static int clearKey;
    public static int backKey;

    private MIDlet midlet;
    private int frameDelay;
    private boolean running = false;

    public BaseCanvas(MIDlet midlet, int frameDelay) {
        this.midlet = midlet;
        this.frameDelay = frameDelay;
        // Set before the size is read so that the stored sizes cover the whole screen.
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        halfWidth = canvasWidth / 2;
        halfHeight = canvasHeight / 2;
    }

    public abstract void update(int delta);

    public abstract void keyPressed(int keyCode, int gameAction);

    public abstract void keyReleased(int keyCode, int gameAction);

    /**
     * The ms since the game started.
     */
    public static int elapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // A 500 ms stall reaches update as 206.
            update((int) Math.min(now - last, maxDelta));
            last = now;
            repaint();
            serviceRepaints();
            // With frameDelay 50 and 30 ms spent, it sleeps 20; after 60 ms spent, the next pass
            // starts at once.
            long wait = frameDelay - (System.currentTimeMillis() - now);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public void quit() {
        // The loop ends after the pass it is in.
        running = false;
        midlet.notifyDestroyed();
    }

    protected void keyPressed(int keyCode) {
        // Adapts the platform callback to the two-argument form that subclasses implement.
        keyPressed(keyCode, gameActionOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keyReleased(keyCode, gameActionOf(keyCode));
    }

    /**
     * A code with no game action, such as a soft key, gives 0.
     */
    private int gameActionOf(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException exceptionMessage) {
            return 0;
        }
    }
}
