package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen extends Canvas {
    public SettingsScreen(Displayable back) {
        this(back, (byte) 0);
    }

    public SettingsScreen(Displayable back, byte mode) {
        throw new RuntimeException("unfinished");
    }

    protected void paint(Graphics g) {
    }
}
