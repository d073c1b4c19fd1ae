/*
 * Edits an ARGB pixel array, showing the image scrolled so the cursor stays centred where
 * possible, over a checkerboard so transparent pixels stand out. In mode 0 the array is a copy of
 * Globals.currentImage, and each change rebuilds that image. In mode 1 it is the document's own
 * array, and a snapshot is pushed before each change. paint and pointerPressed share scroll, so
 * taps land on the pixels drawn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

/**
 * Makes a colour transparent: a cursor on the image (mode 0: Globals.currentImage before export;
 * mode 1: the editor's document). FIRE or a tap makes every pixel of the colour under the cursor
 * transparent. OK goes on (mode 0: the folder picker; mode 1: the editor); back returns.
 */
public final class TransparencyScreen extends Canvas {
    private Displayable back;
    private byte mode;
    private int[] pixels;
    private int imageWidth;
    private int imageHeight;
    /**
     * Cursor in image pixels, starting at the top-left corner.
     */
    private int cursorX;
    private int cursorY;

    public TransparencyScreen(Displayable back) {
        this(back, (byte) 0);
    }

    public TransparencyScreen(Displayable back, byte mode) {
        this.back = back;
        this.mode = mode;
        setFullScreenMode(true);
        if (mode == 0) {
            Image img = Globals.currentImage;
            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
            pixels = new int[imageWidth * imageHeight];
            img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        } else {
            // the document's own pixels: changes show in the editor at once
            pixels = AppState.canvas.pixels;
            imageWidth = AppState.canvas.width;
            imageHeight = AppState.canvas.height;
        }
    }

    /** The first image pixel shown so that the cursor stays in a view of `view` pixels. */
    private static int scroll(int cursor, int size, int view) {
        // Centres the cursor, clamped so the view stays inside the image. With size 100 and view
        // 40, cursor 50 gives 30, cursor 5 gives 0 and cursor 95 gives 60.
        return size <= view ? 0 : Math.max(0, Math.min(cursor - view / 2, size - view));
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int bar = UiRenderer.getFontHeight();
        // The image area lies between the title and status bars, each one font height tall.
        int viewHeight = getHeight() - 2 * bar;
        int scrollX = scroll(cursorX, imageWidth, width);
        int scrollY = scroll(cursorY, imageHeight, viewHeight);
        // w and h clip the drawn area to what is left of the image after scrolling.
        int w = Math.min(imageWidth - scrollX, width);
        int h = Math.min(imageHeight - scrollY, viewHeight);
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, width, getHeight());
        ImageUtil.drawCheckerboard(new SoftGraphics(g, false), 0, bar, w, h, 8, new int[] {0xFFFFFFFF, 0xFFCCCCCC});
        // Starts at the first shown pixel and steps imageWidth per row, blending alpha over the
        // checkerboard.
        g.drawRGB(pixels, scrollY * imageWidth + scrollX, imageWidth, 0, bar, w, h, true);
        int cx = cursorX - scrollX;
        int cy = bar + cursorY - scrollY;
        g.setColor(Globals.cursorColor);
        g.drawLine(cx - 4, cy, cx + 4, cy);
        g.drawLine(cx, cy - 4, cx, cy + 4);
        UiRenderer.drawTitleBar(g, Strings.texts[85]);
        UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.leftSoftKey) {
            // Mode 0 goes on to a folder picker opened at the last directory, which is given this
            // screen's back screen; mode 1 returns to the editor.
            PPM.display.setCurrent(mode == 0 ? (Displayable) new FileBrowserCanvas(Globals.lastDirectory, back)
                    : PPM.instance.mainScreen);
            return;
        }
        if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(back);
            return;
        }
        if (action == LEFT) {
            cursorX = Math.max(0, cursorX - 1);
        } else if (action == RIGHT) {
            cursorX = Math.min(imageWidth - 1, cursorX + 1);
        } else if (action == UP) {
            cursorY = Math.max(0, cursorY - 1);
        } else if (action == DOWN) {
            cursorY = Math.min(imageHeight - 1, cursorY + 1);
        } else if (action == FIRE) {
            makeTransparent();
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /** Every pixel of the colour under the cursor becomes transparent. */
    private void makeTransparent() {
        if (mode == 1) {
            AppState.pushSnapshot();
        }
        // Colour 0 is fully transparent black.
        ImageUtil.replaceColor(pixels, pixels[cursorY * imageWidth + cursorX], 0);
        if (mode == 0) {
            // The copy is detached from the image, so the image is rebuilt after each change.
            Globals.currentImage = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
        }
    }

    protected void pointerPressed(int x, int y) {
        int bar = UiRenderer.getFontHeight();
        if (y > getHeight() - bar) {
            keyPressed(x < getWidth() / 2 ? KeyCodes.leftSoftKey : KeyCodes.rightSoftKey);
            return;
        }
        // Uses the same scroll that paint used, which depends on the cursor before the tap.
        int px = scroll(cursorX, imageWidth, getWidth()) + x;
        int py = scroll(cursorY, imageHeight, getHeight() - 2 * bar) + y - bar;
        // A tap inside the image moves the cursor and makes its colour transparent at once; keys
        // need FIRE for that.
        if (y > bar && px < imageWidth && py < imageHeight) {
            cursorX = px;
            cursorY = py;
            makeTransparent();
            repaint();
        }
    }
}
