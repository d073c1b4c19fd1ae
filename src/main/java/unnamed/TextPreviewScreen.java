/*
 * Renders Globals.text on white below the title bar, one line at a time at x 4. Each line advances
 * y by the font's line height, and any key or tap shows the back screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import Main.Globals;
import Main.PPM;
import Main.Strings;

/** Previews Globals.text, one line per '\n', in the bitmap font Globals.selectedFontData; a key or tap returns. */
public final class TextPreviewScreen extends Canvas {
    private Displayable back;

    public TextPreviewScreen(Displayable back) {
        this.back = back;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(AppState.primaryColor);
        BitmapFont font = Globals.selectedFontData;
        SoftGraphics sg = new SoftGraphics(g, false);
        String text = Globals.text;
        // Lines start 4 pixels below the title bar.
        int y = UiRenderer.getFontHeight() + 4;
        // The loop runs while start equals text.length(), so a trailing newline or an empty text
        // still draws one empty line. For example, "ab\n" draws "ab", then "" from start 3. With
        // no font, only the title is drawn.
        for (int start = 0; font != null && start <= text.length(); y += font.getHeight(true)) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            font.drawString(sg, 4, y, text.substring(start, end));
            start = end + 1;
        }
        UiRenderer.drawTitleBar(g, Strings.texts[93]);
    }

    protected void keyPressed(int keyCode) {
        PPM.display.setCurrent(back);
    }

    protected void pointerPressed(int x, int y) {
        PPM.display.setCurrent(back);
    }
}
