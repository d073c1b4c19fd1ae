/*
 * A full-screen colour picker that edits the shared Globals red, green, blue and alpha fields with
 * keys and touches, and writes the result to AppState on confirm. In HSV mode the same three
 * fields hold hue, saturation and value, each scaled to 0..255, and conversions run whenever the
 * mode switches or a colour is packed. A worker thread started in the constructor replays the held
 * key every 5 ms until exitToMenu stops it, so keyRepeated and keyReleased only choose which key
 * it repeats. paint, touch handling and the indicators all share one vertical layout built from
 * barStart and rowHeight.
 */
package unnamed;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ColorPickerCanvas extends Canvas implements Runnable {
    /**
     * Cleared only by exitToMenu, which ends the worker loop. The thread is started only in the
     * constructor.
     */
    private boolean running;
    private Thread worker;
    /**
     * The key the worker replays. Zero matches no key in handleKey, so nothing changes while it is
     * zero.
     */
    private int repeatKey;
    private int width;
    private int height;
    private int barStart;
    private int rowHeight;
    private boolean rgbMode;
    private char[] channelLabels;

    public ColorPickerCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        running = true;
        rgbMode = true;
        channelLabels = new char[]{'R', 'G', 'B'};
        repeatKey = 0;
        barStart = Globals.font.getHeight() + 2; // Font height plus a small margin
        // The height left after three font heights is split into sevenths. A 320-pixel screen with
        // a 20-pixel font gives rows of 37 pixels.
        rowHeight = (height - UiRenderer.getFontHeight() * 3) / 7; // Height of each bar
        worker = new Thread(this);
        worker.start();
    }

    protected final void sizeChanged(int w, int h) {
        width = getWidth();
        height = getHeight();
        // barStart depends only on the font, so only the row height is recomputed here.
        rowHeight = (h - UiRenderer.getFontHeight() * 3) / 7;
        super.sizeChanged(w, h);
    }

    public final void paint(Graphics g) {
        // Clear background
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, width, height);

        // Draw title bar
        UiRenderer.drawTitleBar(g, Strings.texts[9] + ". "+ (rgbMode ? "RGB" : "HSV"));

        // Draw color component bars
        g.setFont(Globals.font);
        for (int i = 0; i < 3; i++) {
            // Bar i starts at barStart + 5(i+1) + rowHeight*i, which leaves a 5-pixel gap above
            // each bar; handlePointer tests the same ranges.
            int y = barStart + 5 * (i + 1) + rowHeight * i;

            // Draw colored bar
            g.setColor(i == 0 ? 0xFF : 0, i == 1 ? 0xFF : 0, i == 2 ? 0xFF : 0);
            g.drawChar(channelLabels[i], 1, y + barStart / 2, Graphics.TOP | Graphics.LEFT);
            g.fillRect(10, y, width - 20, rowHeight);
        }

        // Draw alpha bar
        g.setColor(0x7F7F7F);
        // Matches the bar formula for i = 3.
        int alphaY = barStart + 20 + rowHeight * 3;
        g.drawChar('A', 1, alphaY + barStart / 2, Graphics.TOP | Graphics.LEFT);
        if (Globals.alpha == 0xFF) {
            g.fillRect(10, alphaY, width - 20, rowHeight);
        } else {
            // Draw alpha channel bar with checkerboard
            if (!Globals.hideCheckerboard) {
                ImageUtil.drawCheckerboard(new SoftGraphics(g, false), 10, alphaY, width - 20, rowHeight, 4, null);
            }
            // With partial alpha, the bar shows black at the current alpha over the checkerboard.
            ImageUtil.fillArgbRect(g, Globals.alpha, 0, 0, 0, 10, alphaY, width - 20, rowHeight);
        }

        // Draw position indicators
        g.setColor(Globals.cursorColor);
        // Maps 0..255 across the bar, so 0 lands at x = 10 and 255 at width - 10, the bar's right
        // edge.
        int indicatorX = 10 + (Globals.red * (width - 20)) / 255;
        g.drawLine(indicatorX, barStart + 5, indicatorX, barStart + 5 + rowHeight);
        indicatorX = 10 + (Globals.green * (width - 20)) / 255;
        g.drawLine(indicatorX, barStart + 10 + rowHeight, indicatorX, barStart + 10 + (rowHeight << 1));
        indicatorX = 10 + (Globals.blue * (width - 20)) / 255;
        g.drawLine(indicatorX, barStart + 15 + (rowHeight << 1), indicatorX, barStart + 15 + rowHeight * 3);
        indicatorX = 10 + (Globals.alpha * (width - 20)) / 255;
        g.drawLine(indicatorX, barStart + 20 + rowHeight * 3, indicatorX, barStart + 20 + (rowHeight << 2));

        // Draw color preview and values
        int currentColor = rgbMode ? ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue) : packArgb();

        // Draw white background for current color
        g.setColor(0xFFFFFF);
        // A one-pixel white frame around the two-row preview, whose left half is first painted
        // black.
        g.fillRect(9, barStart + 25 + (rowHeight << 2) - 1, width - 18, (rowHeight << 1) + 2);
        g.setColor(0);
        g.fillRect(10, barStart + 25 + (rowHeight << 2), width / 2 - 5, rowHeight << 1);

        // Draw current color preview
        ImageUtil.drawColoredRect(new SoftGraphics(g, false), currentColor, 10, barStart + 25 + (rowHeight << 2), width - 20, rowHeight << 1);

        // Draw hex value of current color
        g.setColor(Globals.textColor);
        // toHexString drops leading zeros, so a fully transparent black shows as 0.
        g.drawString(Integer.toHexString(currentColor), 5, height - barStart - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("5 - "+ (rgbMode ? "HSV" : "RGB"), width - 5, height - barStart - 2, Graphics.RIGHT | Graphics.BOTTOM);
        UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[4]);
    }

    public final void run() {
        while (running) {
            handleKey(repeatKey);
            if (repeatKey != 0) repaint();
            try {
                Thread.sleep(5);
            } catch (Exception ignore) {}
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == KeyCodes.leftSoftKey) { // OK
            confirmColor();
        } else if (keyCode == KeyCodes.rightSoftKey) { // Back
            exitToMenu();
        } else if (keyCode == Canvas.KEY_NUM0) { // Swap current and stored color
            // Key 0 swaps the current colour with AppState.secondaryColor. The stored colour is
            // unpacked as RGB and, in HSV mode, converted so that the sliders show it in that
            // mode.
            int storedColor = AppState.secondaryColor; // Stored color
            if (rgbMode) {
                AppState.secondaryColor = ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue);
            } else {
                AppState.secondaryColor = packArgb();
            }
            // Load the previously stored color
            Globals.alpha = ImageUtil.extractChannel(storedColor, 'a');
            Globals.red = ImageUtil.extractChannel(storedColor, 'r');
            Globals.green = ImageUtil.extractChannel(storedColor, 'g');
            Globals.blue = ImageUtil.extractChannel(storedColor, 'b');
            if (!rgbMode) {
                hsvToSliders();
            }
        } else {
            handleKey(keyCode);
        }
        repaint();
    }

    /**
     * Steps wrap around: decreasing 0 gives 255, and increasing 255 gives 0. In HSV mode these
     * keys change hue, saturation and value, because the fields hold them. Both keyPressed and the
     * worker thread call this method, so a held key keeps stepping.
     */
    private void handleKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM1) { // Decrease first channel
            if (--Globals.red < 0) Globals.red = 255;
        } else if (keyCode == Canvas.KEY_NUM2) { // Reset first channel
            Globals.red = 0;
        } else if (keyCode == Canvas.KEY_NUM3) { // Increase first channel
            if (++Globals.red > 255) Globals.red = 0;
        } else if (keyCode == Canvas.KEY_NUM4) { // Decrease second channel
            if (--Globals.green < 0) Globals.green = 255;
        } else if (keyCode == Canvas.KEY_NUM5) { // Switch RGB / HSV mode
            setRgbMode(!rgbMode);
        } else if (keyCode == Canvas.KEY_NUM6) { // Increase second channel
            if (++Globals.green > 255) Globals.green = 0;
        } else if (keyCode == Canvas.KEY_NUM7) { // Decrease third channel
            if (--Globals.blue < 0) Globals.blue = 255;
        } else if (keyCode == Canvas.KEY_NUM8) { // Reset third channel
            Globals.blue = 0;
        } else if (keyCode == Canvas.KEY_NUM9) { // Increase third channel
            if (++Globals.blue > 255) Globals.blue = 0;
        } else if (keyCode == Canvas.KEY_STAR) { // Decrease alpha
            if (--Globals.alpha < 0) Globals.alpha = 255;
        } else if (keyCode == Canvas.KEY_POUND) { // Increase alpha
            if (++Globals.alpha > 255) Globals.alpha = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Key 5 switches the mode once per press; held, it would switch every pass.
        if (keyCode != Canvas.KEY_NUM5) {
            repeatKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        // Any release stops the repeating, even the release of a different key.
        repeatKey = 0;
    }

    protected final void pointerPressed(int x, int y) {
        // The OK and Back areas are the bottom corners, two font heights wide and one font height
        // high.
        int margin = UiRenderer.getFontHeight();
        // Check for back button (right side)
        if (x > width - (margin << 1) && y > height - margin) { // Back button area
            exitToMenu();
        }
        // Check for confirm button (left side)
        else if (x < (margin << 1) && y > height - margin) { // OK button area
            confirmColor();
        }
        // Handle touch on color bars
        else {
            handlePointer(x, y, true);
        }
    }

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false);
    }

    private void confirmColor() {
        // In HSV mode the packed colour is stored first, then the sliders are turned back into
        // RGB, so Globals hold RGB after the picker closes.
        if (rgbMode) { // RGB mode
            AppState.primaryColor = ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue);
        } else {
            AppState.primaryColor = packArgb();
            rgbFromPacked();
        }
        AppState.previewGraphics.setColor(AppState.primaryColor);
        exitToMenu();
    }

    private void exitToMenu() {
        // Clearing the key and the flag stops the worker thread before the main screen returns.
        repeatKey = 0;
        running = false;
        PPM.display.setCurrent(PPM.instance.mainScreen);
    }

    private void setRgbMode(boolean mode) {
        rgbMode = mode;
        if (mode) {
            channelLabels = new char[]{'R', 'G', 'B'};
            // The sliders still hold HSV here; packArgb reads them that way, and rgbFromPacked
            // stores the RGB result.
            rgbFromPacked();
        } else {
            channelLabels = new char[]{'H', 'S', 'V'};
            hsvToSliders();
        }
    }

    private static void hsvToSliders() { // Convert the RGB sliders to HSV values
        // The code treats hue as 0..360 and saturation and value as 0..1, and scales each to
        // 0..255.
        float[] hsv = ImageUtil.rgbToHsv(Globals.red, Globals.green, Globals.blue, null);
        Globals.red = (int) hsv[0] * 255 / 360;
        Globals.green = (int) (hsv[1] * 255f);
        Globals.blue = (int) (hsv[2] * 255f);
    }

    private void rgbFromPacked() { // Convert the HSV sliders back to RGB channel values
        int color = packArgb();
        Globals.red = ImageUtil.extractChannel(color, 'r');
        Globals.green = ImageUtil.extractChannel(color, 'g');
        Globals.blue = ImageUtil.extractChannel(color, 'b');
    }

    private static int packArgb() { // Pack the alpha and HSV sliders into an ARGB value
        // Reverses hsvToSliders: a slider at 255 gives a hue of 360 and a saturation or value of
        // 1. Alpha goes into the top byte.
        return (Globals.alpha << 24) | ImageUtil.hsvToRgb(Globals.red * 360 / 255f, Globals.green / 255f, Globals.blue / 255f);
    }

    private void handlePointer(int x, int y, boolean tap) { // Handle pointer interaction with color bars
        int barIndex = -1;

        // Checks all four bar ranges, alpha included. A y on a gap, on a bar edge or outside every
        // bar leaves barIndex at -1.
        for (int i = 0; i < 4; i++) {
            if (y > barStart + 5 * (i + 1) + rowHeight * i && y < barStart + 5 * (i + 1) + rowHeight * (i + 1)) {
                barIndex = i;
                break;
            }
        }
        // Touches beside the bars are ignored, including the mode toggle, which only a tap makes.
        if (x < 10 || x > width - 10) return;
        if (barIndex == -1) {
            // A tap outside the bars toggles the mode; a drag there does nothing.
            if (tap) setRgbMode(!rgbMode);
        } else {
            x -= 10; // Adjust x relative to bar start
            // For example, with width 240 a touch at x 120 gives 110 * 255 / 220 = 127. An x from
            // 10 to width - 10 covers 0 to 255.
            int value = (x * 255) / (width - 20);
            switch (barIndex) {
                case 0:
                    Globals.red = value; // Red/Hue
                    break;
                case 1:
                    Globals.green = value; // Green/Saturation
                    break;
                case 2:
                    Globals.blue = value; // Blue/Value
                    break;
                case 3:
                    Globals.alpha = value; // Alpha
                    break;
            }
        }
        repaint();
    }

}
