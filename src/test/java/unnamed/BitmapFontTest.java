/*
 * Loads the sample bitmap font, checks its height and string widths, then draws glyph '1' onto a
 * small image and compares it pixel by pixel with a template.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {

    /** Glyph '1' of fonts/sample.ppf; its sixth column is the blank spacing column. */
    private static final String[] ONE = {
        "..#...", ".##...", "..#...", "..#...", "..#...", "..#...", ".###.."
    };

    @Test
    public void drawStringSetsTheGlyphPixelsAndUnknownCharsTakeTheQuestionMark() throws Exception {
        TestMidlet.start();
        BitmapFont font = new BitmapFont(new DataInputStream(
                BitmapFontTest.class.getResourceAsStream("/fonts/sample.ppf")));
        // Seven template rows give height 7. The width check that follows adds 6 for '1' (glyph
        // plus spacing column) and 6 for the '?' used in place of 'Ж'.
        assertEquals(7, font.getHeight(false));
        // 'Ж' is not in the font and takes the width of '?'
        assertEquals(12, font.stringWidth("1\u0416"));

        // An 8 x 9 image leaves a one-pixel margin around the glyph drawn at (1, 1), so any stray
        // pixel outside the template box shows up as non-white.
        Image image = Image.createImage(8, 9);
        SoftGraphics g = new SoftGraphics(image.getGraphics(), false);
        g.setColor(0x000000);
        font.drawString(g, 1, 1, "1");
        int[] pixels = new int[8 * 9];
        image.getRGB(pixels, 0, 8, 0, 0, 8, 9);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 8; x++) {
                // Inside the box x 1..6, y 1..7 the template decides; every other pixel must keep
                // the image's white.
                boolean set = y >= 1 && y <= 7 && x >= 1 && x <= 6 && ONE[y - 1].charAt(x - 1) == '#';
                assertEquals("pixel " + x + "," + y, set ? 0xFF000000 : 0xFFFFFFFF, pixels[y * 8 + x]);
            }
        }
    }
}
