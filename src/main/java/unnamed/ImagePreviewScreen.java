package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Main.PPM;

/** Preview: the image centred over a checkerboard, so its transparent parts show; a key or tap returns to the editor. */
public final class ImagePreviewScreen extends Canvas {
    private Image image;

    public ImagePreviewScreen(Image img) {
        image = img;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // The checkerboard of 8-pixel squares fills the whole screen first, so transparent image
        // pixels show it through.
        ImageUtil.drawCheckerboard(new SoftGraphics(g, false), 0, 0, width, height, 8, new int[] {0xFFFFFFFF, 0xFFCCCCCC});
        if (image != null) {
            // Centred on the screen. An image larger than the screen is clipped on every side.
            g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        // Any key returns to the editor.
        PPM.display.setCurrent(PPM.instance.mainScreen);
    }

    protected void pointerPressed(int x, int y) {
        PPM.display.setCurrent(PPM.instance.mainScreen);
    }
}
