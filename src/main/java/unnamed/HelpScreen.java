/*
 * Reads a whole text source into one string, then wraps it into screen-width lines at the first
 * paint and draws the lines from index top downward, between the title bar and the status bar.
 * open has to run before the screen is shown, because paint and the key handlers read the text,
 * title, lines and top that it sets. Setting lines to null makes the next paint wrap again with
 * the current font and width. Keys and taps only move top within the wrapped lines, or return to
 * back.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

/** A scrolling text viewer for a jar resource or a file:// URL; a soft key returns. */
public class HelpScreen extends Canvas {
    private Displayable back;
    private String title;
    private String text = "";
    private Vector lines;
    private int top;

    public HelpScreen() {
        setFullScreenMode(true);
    }

    /**
     * A failure while reading, including the exception a null stream gives the reader, stops the
     * read and appends the exception text, so the error is shown in place of the text. Carriage
     * returns are dropped, so "\r\n" ends a line like "\n".
     */
    public void open(String src, Displayable back, String title) {
        this.back = back;
        this.title = title;
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream in = src.startsWith("file://") ? FileUtils.openInput(src) : getClass().getResourceAsStream(src);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r') {
                    buffer.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
            buffer.append(e.toString());
        }
        text = buffer.toString();
        // Clearing lines makes the next paint wrap the new text; the view starts again at the
        // first line.
        lines = null;
        top = 0;
    }

    /** Breaks the text into lines that fit the screen width, at spaces where it can. */
    private Vector wrap(Font font, int width) {
        Vector result = new Vector();
        int start = 0;
        // The "<=" also adds the text after the last newline, even when it is empty; "a\n" gives
        // the lines "a" and "", and empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            while (font.stringWidth(paragraph) > width) {
                int cut = paragraph.length() - 1;
                // cut stops at 1, so each piece keeps at least one character and the loop always
                // shortens the paragraph, even when one character is wider than the line.
                while (cut > 1 && font.substringWidth(paragraph, 0, cut) > width) {
                    cut--;
                }
                // A space at or before cut ends the line there, and the next line starts after
                // that space. With no space past index 0, the word is split at cut.
                int space = paragraph.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                result.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(space > 0 ? cut + 1 : cut);
            }
            result.addElement(paragraph);
            start = end + 1;
        }
        return result;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = Globals.font;
        int barHeight = UiRenderer.getFontHeight();
        if (lines == null) {
            lines = wrap(font, width - 6);
        }
        g.setColor(Globals.backgroundColor);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(Globals.textColor);
        int lineHeight = font.getHeight();
        // The first line sits 2 px below the title bar and is drawn 3 px from the left, matching
        // the width - 6 used for wrapping. Drawing stops before the status bar.
        for (int i = top, y = barHeight + 2; i < lines.size() && y < height - barHeight; i++, y += lineHeight) {
            g.drawString((String) lines.elementAt(i), 3, y, Graphics.TOP | Graphics.LEFT);
        }
        UiRenderer.drawTitleBar(g, title);
        UiRenderer.drawStatusBar(g, "", Strings.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.rightSoftKey || keyCode == KeyCodes.leftSoftKey || action == FIRE) {
            PPM.display.setCurrent(back);
            return;
        }
        // page is the number of whole lines between the two bars. top is held at or below
        // lines.size() - page, so the last page stays full; 40 lines with a page of 10 allow a top
        // of 30 at most.
        int page = (getHeight() - 2 * UiRenderer.getFontHeight()) / Globals.font.getHeight();
        if (action == DOWN || keyCode == KEY_NUM8) {
            top = Math.min(top + 1, Math.max(0, lines.size() - page));
        } else if (action == UP || keyCode == KEY_NUM2) {
            top = Math.max(top - 1, 0);
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            top = Math.min(top + page, Math.max(0, lines.size() - page));
        } else if (action == LEFT || keyCode == KEY_NUM4) {
            top = Math.max(top - page, 0);
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        if (y > getHeight() - UiRenderer.getFontHeight()) {
            PPM.display.setCurrent(back);
        } else {
            // A tap in the upper half scrolls one line up and a tap in the lower half one line
            // down, by passing the key code for that game action to keyPressed.
            keyPressed(getKeyCode(y < getHeight() / 2 ? UP : DOWN));
        }
    }
}
