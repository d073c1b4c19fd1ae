package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SizeScreen extends Canvas {
    public SizeScreen() {
        throw new RuntimeException("unfinished");
    }

    protected void paint(Graphics g) {
    }
}
