package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import Main.Globals;
import Main.PPM;

/**
 * The progress screen that exports and conversions show while their worker thread runs. The
 * workers set message and total and call show; a value two past the total means the work is
 * done, and the screen returns to the editor unless the worker shows an error alert.
 */
public final class Progress extends Canvas {
    /**
     * Static and shared between the worker and paint, so one worker drives the screen at a time.
     */
    public static String message = "";
    public static int total;
    public static int value;

    /** Set while a worker drives this screen. */
    public boolean active;

    public Progress() {
        setFullScreenMode(true);
    }

    /**
     * Any value below total + 2, or any call while inactive, only repaints.
     */
    public static void show(int newValue) {
        value = newValue;
        Progress screen = PPM.instance.progress;
        // Clearing active makes the return happen once per run. Later calls only repaint.
        if (value >= total + 2 && screen.active) {
            screen.active = false;
            // a worker's error alert stays; it leads to the screen the worker named
            if (!(PPM.display.getCurrent() instanceof Alert)) {
                PPM.display.setCurrent(PPM.instance.mainScreen);
            }
            return;
        }
        screen.repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        UiRenderer.drawProgressBar(g, value, total, message);
    }
}
