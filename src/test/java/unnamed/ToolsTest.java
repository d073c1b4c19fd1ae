/*
 * Drives the editor's drawing tools the way a user does. A test sets AppState.selectedTool, steps
 * the cursor with arrow keys to a point and presses FIRE, then reads pixels back from
 * AppState.canvas. cursorX and cursorY are only the test's own count of arrow presses, so they
 * must stay in step with the editor's cursor. newDocument resets the shared AppState before each
 * test. Later tests also call the drawing helpers, a script image and the zoomed view directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import Main.Globals;
import Main.PPM;

/** The editor's tools, driven through its keys and pointer on a 40x30 white document. */
public class ToolsTest {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    private AppState editor;
    /**
     * Starts at (20, 15), the middle of 40x30, and use() moves it one pixel per arrow press.
     */
    private int cursorX;
    private int cursorY;

    @Before
    public void newDocument() {
        TestMidlet.start();
        editor = PPM.instance.mainScreen;
        AppState.primaryColor = BLACK;
        AppState.secondaryColor = WHITE;
        AppState.filled = true;
        AppState.toolSize = 1;
        // Cleared so that a test does not begin in the middle of a stroke or edit left by the
        // previous test.
        editor.strokeStarted = false;
        editor.editing = false;
        editor.setSize(40, 30);
        cursorX = 20;
        cursorY = 15;
    }

    private void key(int action) {
        editor.keyPressed(editor.getKeyCode(action));
    }

    /** Selects the tool and moves the cursor to (x, y) with the arrows. */
    private void use(int tool, int x, int y) {
        AppState.selectedTool = (byte) tool;
        // One arrow press per pixel, x first and then y.
        for (; cursorX != x; cursorX += x > cursorX ? 1 : -1) {
            key(x > cursorX ? Canvas.RIGHT : Canvas.LEFT);
        }
        for (; cursorY != y; cursorY += y > cursorY ? 1 : -1) {
            key(y > cursorY ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** FIRE at (x0, y0), then at (x1, y1). */
    private void twoPoints(int tool, int x0, int y0, int x1, int y1) {
        use(tool, x0, y0);
        key(Canvas.FIRE);
        use(tool, x1, y1);
        key(Canvas.FIRE);
    }

    private static int pixel(int x, int y) {
        // Row-major: for example, (5, 6) in a width of 40 is index 245.
        return AppState.canvas.pixels[y * AppState.canvas.width + x];
    }

    @Test
    public void linesAndCurves() {
        // The line from (2, 2) to (10, 2) includes both ends, and (11, 2) stays white.
        twoPoints(3, 2, 2, 10, 2);
        assertEquals(BLACK, pixel(2, 2));
        assertEquals(BLACK, pixel(10, 2));
        assertEquals(WHITE, pixel(11, 2));
        AppState.stepDistance = 30;
        // With stepDistance 30, tool 13 from x = 2 to 11 stops at x = 8.
        twoPoints(13, 2, 5, 11, 5);
        assertEquals(BLACK, pixel(8, 5));
        assertEquals(WHITE, pixel(9, 5));
        int[] xs = { 2, 10, 20, 30 };
        // Tool 19 takes four points; (15, 25) stays white until the fourth FIRE.
        for (int i = 0; i < 4; i++) {
            use(19, xs[i], 25);
            key(Canvas.FIRE);
            assertEquals(i == 3 ? BLACK : WHITE, pixel(15, 25));
        }
    }

    @Test
    public void shapesAndArcs() {
        AppState.percentage = 0;
        twoPoints(4, 2, 2, 10, 8);
        // The left edge at x = 2 is black and the middle (6, 5) is white.
        assertEquals(BLACK, pixel(2, 5));
        assertEquals(WHITE, pixel(6, 5));
        AppState.primaryColor = 0x80FF0000;
        twoPoints(5, 12, 2, 18, 8);
        // The translucent colour is stored as it is, not blended over the white.
        assertEquals(0x80FF0000, pixel(15, 5));
        AppState.primaryColor = BLACK;
        AppState.startAngle = 0;
        AppState.sweepAngle = 90;
        // With a 0–90° arc, (32, 6) is drawn and (28, 10) is not.
        twoPoints(7, 30, 8, 30, 14);
        assertEquals(BLACK, pixel(32, 6));
        assertEquals(WHITE, pixel(28, 10));
        twoPoints(8, 2, 12, 12, 20);
        assertEquals(WHITE, pixel(7, 16));
        assertEquals(BLACK, pixel(7, 12));
        twoPoints(9, 14, 12, 24, 20);
        assertEquals(BLACK, pixel(19, 16));
        AppState.shapeSize = 2;
        twoPoints(18, 26, 20, 33, 27);
        // Size-2 squares alternate: (26, 20) and (28, 20) differ, while (28, 22) matches (26, 20).
        // Column 34, past x = 33, stays white.
        assertTrue(pixel(26, 20) != pixel(28, 20));
        assertEquals(pixel(26, 20), pixel(28, 22));
        assertEquals(WHITE, pixel(34, 20));
        // a translucent pen: its squares are drawn too
        AppState.primaryColor = 0x80FF0000;
        twoPoints(18, 26, 20, 33, 27);
        assertEquals(0xFF0000, pixel(26, 20) & 0xFFFFFF);
    }

    @Test
    public void fillsAndGradients() {
        // A black line down x = 20 splits the document into two regions for the fills.
        twoPoints(3, 20, 0, 20, 29);
        AppState.primaryColor = 0xFFFF0000;
        AppState.secondaryColor = 0xFF0000FF;
        AppState.fillStyle = 0;
        use(23, 5, 5);
        // Fill style 0 fills only the left region with red, so (30, 5) stays white.
        key(Canvas.FIRE);
        assertEquals(0xFFFF0000, pixel(5, 5));
        assertEquals(WHITE, pixel(30, 5));
        AppState.fillStyle = 3;
        use(23, 30, 5);
        key(Canvas.FIRE);
        assertEquals(0xFF0000FF, pixel(39, 5));
        // Fill style 3 fills the right region with a gradient that reaches pure blue at x = 39,
        // and its blue grows from x = 21 to x = 30.
        assertTrue((pixel(21, 5) & 0xFF) < (pixel(30, 5) & 0xFF));
        assertEquals(0xFFFF0000, pixel(5, 5));
        AppState.colorMode = 3;
        twoPoints(14, 0, 20, 39, 29);
        // In colour mode 3, tool 14 puts Globals.slots[2] at the right end, and each column is one
        // colour from row 20 to row 29.
        assertEquals(Globals.slots[2], pixel(39, 25));
        assertEquals(pixel(10, 20), pixel(10, 29));
    }

    @Test
    public void sprayBrushStampAndEffectBrush() {
        AppState.simpleMode = true;
        AppState.intensity = 100;
        use(10, 20, 15);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        int dots = 0;
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                if (pixel(x, y) == BLACK) {
                    dots++;
                    // Every black dot is within radius 5 (5² = 25) of (20, 15).
                    assertTrue((x - 20) * (x - 20) + (y - 15) * (y - 15) <= 25);
                }
            }
        }
        assertTrue(dots > 5);
        AppState.selectedBrush = 2;
        AppState.brushSize = 4;
        use(16, 5, 5);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        // Brush 2 of size 4 at (5, 5) covers (3, 3) to (6, 6).
        assertEquals(BLACK, pixel(3, 3));
        assertEquals(BLACK, pixel(6, 6));
        assertEquals(WHITE, pixel(7, 7));
        Globals.tileMap = new byte[][] { { 1, 0 }, { 0, 1 } };
        use(17, 30, 25);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        // The tile map's top-left lands at (29, 24): its 1s at (29, 24) and (30, 25) are black and
        // its 0 at (30, 24) is white.
        assertEquals(BLACK, pixel(29, 24));
        assertEquals(WHITE, pixel(30, 24));
        assertEquals(BLACK, pixel(30, 25));
        // presetValues[1] is effect 2, the negative
        AppState.patternIndex = 1;
        AppState.patternSize = 3;
        use(11, 35, 5);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        // The negative of white is black on a 3-pixel square from 34 to 36, and (37, 5) is left
        // white.
        assertEquals(BLACK, pixel(34, 4));
        assertEquals(BLACK, pixel(36, 6));
        assertEquals(WHITE, pixel(37, 5));
    }

    /** Runs the effect brush preset once at (x, y); every pixel outside its square stays and all stay opaque. */
    private int[] effectBrush(int preset, int size, int x, int y) {
        // Copied before the brush runs, so pixels outside its square can be compared afterwards.
        int[] before = AppState.canvas.pixels.clone();
        AppState.patternIndex = preset;
        AppState.patternSize = size;
        use(11, x, y);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        for (int py = 0; py < 30; py++) {
            for (int px = 0; px < 40; px++) {
                assertEquals(0xFF, pixel(px, py) >>> 24);
                // The square spans x − size/2 to x − size/2 + size − 1. For example, size 10 at x
                // = 20 spans 15 to 24, and size 3 at x = 35 spans 34 to 36.
                if (px < x - size / 2 || px >= x - size / 2 + size || py < y - size / 2 || py >= y - size / 2 + size) {
                    assertEquals(before[py * 40 + px], pixel(px, py));
                }
            }
        }
        return before;
    }

    @Test
    public void effectBrushChangesOnlyItsSquareInsideTheDocument() {
        for (int i = 0; i < 40 * 30; i++) {
            // Red is x·6, green is y·8 and blue is 0x40, which gives every pixel its own colour so
            // any moved pixel shows.
            AppState.canvas.pixels[i] = 0xFF000040 | (i % 40 * 6) << 16 | (i / 40 * 8) << 8;
        }
        // presetValues[11] is effect 17, Rotate (45 degrees): its output is larger than the square
        int[] before = effectBrush(11, 10, 20, 15);
        // (16, 15) lies inside the 15–24 square and must change.
        assertTrue(pixel(16, 15) != before[15 * 40 + 16]);
        java.util.Arrays.fill(AppState.canvas.pixels, 0xFFFF6432);
        // presetValues[5] is effect 6, Blur, at the corner: only the document's pixels are averaged
        effectBrush(5, 16, 39, 29);
        assertEquals(0xFFFF6432, pixel(39, 29));
    }

    @Test
    public void pickerSwapAndOpacity() {
        AppState.canvas.pixels[5 * 40 + 5] = 0xFF00FF00;
        use(2, 5, 5);
        key(Canvas.FIRE);
        // Tool 2 copies the pixel under the cursor into primaryColor.
        assertEquals(0xFF00FF00, AppState.primaryColor);
        use(20, 10, 10);
        key(Canvas.FIRE);
        // After tool 20 at (10, 10), (5, 5) is white and (10, 10) holds the green.
        assertEquals(WHITE, pixel(5, 5));
        assertEquals(0xFF00FF00, pixel(10, 10));
        AppState.offsetSize = 8;
        twoPoints(21, 0, 0, 3, 3);
        // Tool 21 with offsetSize 8 gives (1, 1) an alpha of 205, while (4, 4), outside the
        // rectangle, stays at 255.
        assertEquals(205, pixel(1, 1) >>> 24);
        assertEquals(255, pixel(4, 4) >>> 24);
    }

    @Test
    public void textInASystemFont() {
        Globals.text = "";
        // With no text set, FIRE opens a form for it; showing the editor again goes back to
        // drawing.
        use(12, 2, 2);
        key(Canvas.FIRE);
        assertTrue(TestMidlet.current() instanceof Form);
        PPM.display.setCurrent(editor);
        Globals.text = "W";
        Globals.useCustomFont = true;
        Globals.customFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        key(Canvas.FIRE);
        int inside = 0;
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Every black pixel must fall in the box from (2, 2) that is the string's width
                // plus 10 wide and the font's height plus 3 high.
                boolean inText = x >= 2 && y >= 2 && x < 2 + Globals.customFont.stringWidth("W") + 10
                        && y < 2 + Globals.customFont.getHeight() + 3;
                if (pixel(x, y) == BLACK) {
                    assertTrue(inText);
                    inside++;
                }
            }
        }
        assertTrue(inside > 5);
    }

    /** The drawing helpers draw where they are told, with the colours they are given. */
    @Test
    public void helpersTakeTheirPositionsAndColours() {
        // With a null Graphics and true, this draws into the document, so pixel() sees the result.
        SoftGraphics soft = new SoftGraphics(null, true);
        ImageEntry dot = new ImageEntry(1, 1, true);
        dot.pixels[0] = BLACK;
        soft.drawBitmap(dot, 5, 6, Graphics.TOP | Graphics.LEFT);
        ImageUtil.fillGradientRect(soft, BLACK, BLACK, 8, 0, 2, 3);
        assertEquals(BLACK, pixel(5, 6));
        assertEquals(BLACK, pixel(8, 0));
        assertEquals(WHITE, pixel(0, 0));
        Image image = Image.createImage(40, 30);
        // A black 4x5 rectangle at alpha 255, starting at (2, 3), which is rgb[3 * 40 + 2].
        ImageUtil.fillArgbRect(image.getGraphics(), 255, 0, 0, 0, 2, 3, 4, 5);
        SoftGraphics hard = new SoftGraphics(image.getGraphics(), false);
        hard.setFont(Font.getDefaultFont());
        // Anchored TOP|RIGHT at x = 39, so the text must lie left of column 39; only rows from 20
        // down are counted.
        hard.drawString("W", 39, 20, Graphics.TOP | Graphics.RIGHT);
        int[] rgb = new int[40 * 30];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 30);
        assertEquals(BLACK, rgb[3 * 40 + 2]);
        int text = 0;
        for (int i = 20 * 40; i < rgb.length; i++) {
            text += rgb[i] == BLACK && i % 40 < 39 ? 1 : 0;
        }
        assertTrue(text > 0);
        Image key = Image.createRGBImage(new int[] {0xFF102030, 0xFFFE00FD}, 2, 1, true);
        key = ImageUtil.setTranslucency(ImageUtil.makeKeyColorTransparent(key, 0, 0, 0, 0, 0x10, 0x20, 0x30), 200);
        key.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        // The key colour 0x102030 loses its RGB, and the translucency of 200 (0xC8) sets the alpha
        // of both pixels.
        assertEquals(0xC8000000, rgb[0]);
        assertEquals(0xC8FE00FD, rgb[1]);
    }

    /** An .aps script: a colour with alpha 0x80, and the loop value "h" under the counter "hi". */
    @Test
    public void scriptsTakeAlphaColoursAndLongCounterNames() {
        Image image = new ScriptImage(new ByteArrayInputStream(
                "create 4 3;color1 80ff0000;fillrect 0 0 w h;color1 0000ff;fordrawrect hi 0 0 1 hi hi 0 h".getBytes()))
                .getImage();
        int[] rgb = new int[12];
        image.getRGB(rgb, 0, 4, 0, 0, 4, 3);
        // In a 4-wide image, rgb[4] is (0, 1), drawn blue by the loop, and rgb[5] is (1, 1), still
        // the red fill.
        assertEquals(0xFF0000FF, rgb[4]);
        assertEquals(0xFFFF0000, rgb[5]);
    }

    @Test
    public void eraserWritesTransparent() {
        use(15, 20, 15);
        key(Canvas.FIRE);
        use(15, 23, 15);
        key(Canvas.FIRE);
        // Both points become 0, fully transparent, and (24, 15) stays white.
        assertEquals(0, pixel(20, 15));
        assertEquals(0, pixel(23, 15));
        assertEquals(WHITE, pixel(24, 15));
    }

    @Test
    public void zoomScalesTheView() {
        AppState.linkCount = 2;
        AppState.linked = false;
        // Tool 22 at (20, 15) with linkCount 2 zooms the view.
        use(22, 20, 15);
        key(Canvas.FIRE);
        AppState.selectedTool = 1;
        int bar = UiRenderer.getFontHeight();
        // The tap lands below a bar one font height tall. At 2x, screen (20, bar + 20) maps to
        // document (10, 10).
        editor.pointerPressed(20, bar + 20);
        editor.pointerReleased(20, bar + 20);
        assertEquals(BLACK, pixel(10, 10));
        assertEquals(WHITE, pixel(20, 20));
    }
}
