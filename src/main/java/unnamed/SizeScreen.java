/*
 * Draws a horizontal bar as thick as the current size and maps keys and taps to size steps. Each
 * step is clamped, copied to Globals.penSize and repainted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

/**
 * Sets the line thickness (AppState.toolSize, 1..30) with a preview line: left/down thinner,
 * right/up thicker. OK, FIRE or back return to the editor.
 */
public final class SizeScreen extends Canvas {
    public SizeScreen() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, width, height);
        g.setColor(AppState.primaryColor);
        int size = AppState.toolSize;
        // The bar spans the middle half of the width and is centred on height/2. For example, size
        // 5 puts its top at height/2 - 2, and the number 4 pixels below its bottom.
        g.fillRect(width / 4, height / 2 - size / 2, width / 2, size);
        g.setColor(Globals.textColor);
        g.setFont(Globals.font);
        g.drawString(String.valueOf(size), width / 2, height / 2 + size / 2 + 4, Graphics.TOP | Graphics.HCENTER);
        UiRenderer.drawTitleBar(g, Strings.texts[13]);
        UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.leftSoftKey || keyCode == KeyCodes.rightSoftKey || action == FIRE) {
            PPM.display.setCurrent(PPM.instance.mainScreen);
            return;
        }
        if (action == LEFT || action == DOWN) {
            AppState.toolSize = Math.max(1, AppState.toolSize - 1);
        } else if (action == RIGHT || action == UP) {
            AppState.toolSize = Math.min(30, AppState.toolSize + 1);
        }
        // Runs after any key that did not leave, even one that changed nothing, so penSize always
        // follows toolSize.
        Globals.penSize = AppState.toolSize;
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        // Holding a direction keeps stepping the size.
        keyPressed(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // A tap on the status bar acts as the soft key of its half. A tap between the bars steps
        // thinner on the left half and thicker on the right. Taps on the title bar are ignored.
        if (y > getHeight() - UiRenderer.getFontHeight()) {
            keyPressed(x < getWidth() / 2 ? KeyCodes.leftSoftKey : KeyCodes.rightSoftKey);
        } else if (y > UiRenderer.getFontHeight()) {
            keyPressed(getKeyCode(x < getWidth() / 2 ? LEFT : RIGHT));
        }
    }
}
