package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A bitmap font read from a .ppf file, drawn pixel by pixel through SoftGraphics.
 * <p>
 * The .ppf format (numbers big-endian, as DataInputStream reads them):
 * <pre>
 * u8  height        rows of every glyph (1..255)
 * u16 count         number of glyphs
 * count times:
 *   u16 char        the character (UTF-16 code unit)
 *   u8  width       columns of the glyph, blank spacing columns included; also its advance
 *   height rows of (width + 7) / 8 bytes each, top row first; in a row the most significant
 *                   bit of the first byte is the leftmost pixel, 1 = pixel set
 * </pre>
 * A character the font lacks is drawn as its '?' glyph, or takes no room if there is none.
 */
public final class BitmapFont {

    private int height;
    private char[] chars;
    private int[] widths;
    private byte[][] bits;

    public BitmapFont(DataInputStream in) throws IOException {
        height = in.readUnsignedByte();
        int count = in.readUnsignedShort();
        chars = new char[count];
        widths = new int[count];
        bits = new byte[count][];
        for (int i = 0; i < count; i++) {
            chars[i] = in.readChar();
            widths[i] = in.readUnsignedByte();
            // Each row is padded to whole bytes, so width 10 gives 2 bytes per row and, at height
            // 12, 24 bytes per glyph.
            bits[i] = new byte[height * ((widths[i] + 7) / 8)];
            in.readFully(bits[i]);
        }
    }

    /** Glyph height in pixels; with lineStep, the step from one text line to the next (one row more). */
    public int getHeight(boolean lineStep) {
        return lineStep ? height + 1 : height;
    }

    /**
     * The sum of the advances, using the same glyph choice as drawString; a character with no
     * glyph adds 0, and an empty string gives 0.
     */
    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphOf(s.charAt(i));
            if (glyph >= 0) {
                width += widths[glyph];
            }
        }
        return width;
    }

    /** Draws s with its top-left corner at x, y in g's current colour; unset pixels are left alone. */
    public void drawString(SoftGraphics g, int x, int y, String s) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphOf(s.charAt(i));
            if (glyph < 0) {
                continue;
            }
            int width = widths[glyph];
            int rowBytes = (width + 7) / 8;
            byte[] rows = bits[glyph];
            for (int row = 0; row < height; row++) {
                // each run of set pixels in the row is one 1-pixel-high rectangle
                int runStart = -1;
                // col runs one past the last column, and that column counts as unset, so a run
                // reaching the right edge is still drawn.
                for (int col = 0; col <= width; col++) {
                    boolean set = col < width
                            && (rows[row * rowBytes + col / 8] & (0x80 >> (col % 8))) != 0;
                    if (set && runStart < 0) {
                        runStart = col;
                    } else if (!set && runStart >= 0) {
                        g.fillRect(x + runStart, y + row, col - runStart, 1);
                        runStart = -1;
                    }
                }
            }
            // Advance by the full width, so the blank spacing columns separate the glyphs.
            x += width;
        }
    }

    /** Index of c's glyph, of '?' when c has none, or -1. */
    private int glyphOf(char c) {
        // The first entry equal to c wins; when c is absent, the last '?' entry in the font is
        // used.
        int fallback = -1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
            if (chars[i] == '?') {
                fallback = i;
            }
        }
        return fallback;
    }
}
