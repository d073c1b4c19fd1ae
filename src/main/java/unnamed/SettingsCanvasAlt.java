package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SettingsCanvasAlt extends Canvas {
    public SettingsCanvasAlt(Displayable back) {
        throw new RuntimeException("unfinished");
    }

    protected void paint(Graphics g) {
    }
}
