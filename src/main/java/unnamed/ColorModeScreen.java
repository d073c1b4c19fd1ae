/*
 * Shows the gradient's colour slots as framed swatch bands between a title bar and a status bar,
 * with the selected band's background highlighted. Keys or touch move the selection and open
 * GradientCanvas for that slot. This screen is handed over so the picker can return to it with the
 * selection kept.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

/**
 * The 8 colour slots (Globals.slots) of the multicolour gradient: up/down choose one, OK or FIRE
 * picks its colour on GradientCanvas, back returns to the editor.
 */
public final class ColorModeScreen extends Canvas {
    private int selected;

    public ColorModeScreen() {
        setFullScreenMode(true);
    }

    /**
     * The space left between the two bars is split evenly, e.g. height 320, font 20 and 8 slots
     * give (320 - 40) / 8 = 35 px.
     */
    private int rowHeight() {
        return (getHeight() - 2 * UiRenderer.getFontHeight()) / Globals.slots.length;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int top = UiRenderer.getFontHeight();
        int row = rowHeight();
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, width, getHeight());
        for (int i = 0; i < Globals.slots.length; i++) {
            int y = top + i * row;
            if (i == selected) {
                g.setColor(Globals.selectionBorderColor);
                g.fillRect(0, y, width, row);
            }
            g.setColor(Globals.slots[i]);
            g.fillRect(4, y + 2, width - 8, row - 4);
            g.setColor(Globals.frameColor);
            // drawRect spans one pixel more than its size, so width - 9 and row - 5 outline
            // exactly the filled swatch.
            g.drawRect(4, y + 2, width - 9, row - 5);
        }
        UiRenderer.drawTitleBar(g, Strings.texts[24]);
        UiRenderer.drawStatusBar(g, Strings.texts[5], Strings.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.rightSoftKey) {
            PPM.display.setCurrent(PPM.instance.mainScreen);
            return;
        }
        if (keyCode == KeyCodes.leftSoftKey || action == FIRE) {
            PPM.display.setCurrent(new GradientCanvas(this, (byte) selected));
            return;
        }
        if (action == UP) {
            // Adding the length first keeps the result non-negative, so UP from slot 0 wraps to
            // the last slot.
            selected = (selected + Globals.slots.length - 1) % Globals.slots.length;
        } else if (action == DOWN) {
            selected = (selected + 1) % Globals.slots.length;
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        int bar = UiRenderer.getFontHeight();
        if (y > getHeight() - bar) {
            keyPressed(x < getWidth() / 2 ? KeyCodes.leftSoftKey : KeyCodes.rightSoftKey);
        } else if (y > bar && (y - bar) / rowHeight() < Globals.slots.length) {
            selected = (y - bar) / rowHeight();
            keyPressed(KeyCodes.leftSoftKey);
        }
    }
}
