package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExportScreen extends Canvas {
    public ExportScreen(Image img) {
        throw new RuntimeException("unfinished");
    }

    protected void paint(Graphics g) {
    }
}
