package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ColorModeScreen extends Canvas {
    public ColorModeScreen() {
        throw new RuntimeException("unfinished");
    }

    protected void paint(Graphics g) {
    }
}
