/*
 * Runnable that runs ConvertOptionsCanvas.convert on its own thread and then shows the screen that
 * canvas came from.
 */
package unnamed;

import Main.PPM;

final class ConvertTask implements Runnable {
    private final ConvertOptionsCanvas canvas;

    ConvertTask(ConvertOptionsCanvas convertOptionsCanvas) {
        this.canvas = convertOptionsCanvas;
    }

    public final void run() {
        ConvertOptionsCanvas.convert(this.canvas);
        PPM.display.setCurrent(ConvertOptionsCanvas.getPrevious(this.canvas));
    }
}
