package unnamed;

import Main.PPM;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Plays the frames of an animated GIF from the card, each for its own delay, centred on the
 * screen. Any key or a tap goes back.
 */
public final class GifViewerCanvas extends Canvas implements Runnable {
    private Displayable back;
    private FrameSet frames = new FrameSet();
    private int current = 0;
    /** The thread that steps the frames; set to null to stop it. */
    private volatile Thread player;

    /**
     * Reads the whole animation from path (with or without "file://"). The browser also sends
     * .swf files here (swf is true): only GIF data can be played, so anything else throws and
     * the caller shows nothing or loads the file as a still image.
     */
    public GifViewerCanvas(Displayable back, String path, boolean swf) throws IOException {
        this.back = back;
        this.setFullScreenMode(true);
        InputStream in = FileUtils.openInput(path);
        if (in == null) {
            throw new IOException("cannot open " + path);
        }
        try {
            frames.read(in);
        } finally {
            in.close();
        }
        if (frames.getFrameCount() == 0) {
            throw new IOException("not a GIF: " + path);
        }
    }

    /**
     * A single frame needs no thread. Each show starts a new one.
     */
    protected void showNotify() {
        if (frames.getFrameCount() > 1) {
            player = new Thread(this);
            player.start();
        }
    }

    protected void hideNotify() {
        // The loop ends at its next check. A sleeping thread finishes its sleep and steps one more
        // frame first.
        player = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // Comparing with itself makes an older thread exit once a later show has replaced it.
        while (player == self) {
            int delay = frames.getDelay(current);
            // Like web browsers, delays under 20 ms are shown for 100 ms.
            try {
                Thread.sleep(delay < 20 ? 100 : delay);
            } catch (InterruptedException e) {
            }
            // Wraps to the first frame, so the animation always loops here.
            current = (current + 1) % frames.getFrameCount();
            this.repaint();
        }
    }

    public void paint(Graphics g) {
        g.setColor(Main.Globals.backgroundColor);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(frames.getFrame(current), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void keyPressed(int keyCode) {
        PPM.display.setCurrent(back);
    }

    protected void pointerPressed(int x, int y) {
        PPM.display.setCurrent(back);
    }
}
