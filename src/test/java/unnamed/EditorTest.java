/*
 * Drives the editor and its helper canvases with simulated key presses, then checks the document
 * pixels in AppState.canvas and the colours in AppState. All tests share static state. TestMidlet
 * is started once, and newDocument resets the colours, tool and size before each test and makes a
 * fresh 20 x 10 document, so the cursor begins at (10, 5).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;
import Main.Strings;

public class EditorTest {
    private AppState editor;

    @BeforeClass
    public static void start() {
        TestMidlet.start();
    }

    @Before
    public void newDocument() {
        // Reuses the running MIDlet's main screen rather than a new editor.
        editor = PPM.instance.mainScreen;
        AppState.filled = true;
        AppState.secondaryColor = 0xFFFFFFFF;
        AppState.primaryColor = 0xFFFF0000;
        AppState.selectedTool = 0;
        AppState.toolSize = 1;
        // prepare runs before setSize, which gives the canvas the 20 x 10 size the first test
        // asserts.
        AppState.prepare();
        editor.setSize(20, 10);
    }

    private void press(int action, int times) {
        for (int i = 0; i < times; i++) {
            editor.keyPressed(editor.getKeyCode(action));
        }
    }

    private int pixel(int x, int y) {
        return AppState.canvas.pixels[y * AppState.canvas.width + x];
    }

    @Test
    public void penStrokeDrawsUnderTheCursorPath() {
        assertEquals(20, AppState.canvas.width);
        assertEquals(10, AppState.canvas.height);
        // FIRE starts the stroke at (10, 5); each RIGHT draws one more pixel, up to (13, 5).
        press(Canvas.FIRE, 1);
        press(Canvas.RIGHT, 3);
        // The second FIRE ends the stroke, so moving on to (15, 5) paints nothing there.
        press(Canvas.FIRE, 1);
        press(Canvas.RIGHT, 2);
        for (int x = 10; x <= 13; x++) {
            assertEquals(0xFFFF0000, pixel(x, 5));
        }
        assertEquals(0xFFFFFFFF, pixel(15, 5));
        // Size 1 draws a single row: the pixel below the start stays white.
        assertEquals(0xFFFFFFFF, pixel(10, 6));
    }

    /** Picks the item with this label in a menu the way a user does: down to it, then FIRE. */
    private static void choose(MenuCanvas menu, String label) throws Exception {
        // items is a private field of MenuCanvas, read by reflection to find the label's position.
        Field items = MenuCanvas.class.getDeclaredField("items");
        items.setAccessible(true);
        String[] labels = (String[]) items.get(menu);
        // Assumes the menu starts on its first item and presses DOWN once per item before the
        // match; a label that is not there runs past the array and throws.
        for (int i = 0; !labels[i].equals(label); i++) {
            menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        }
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
    }

    /** The centre of the screen as the history viewer paints it now. */
    private static int shownCentre(ImageViewCanvas history) {
        Image screen = Image.createImage(history.getWidth(), history.getHeight());
        // Paints off screen into an image of the viewer's size and reads its middle pixel.
        history.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, history.getWidth() / 2, history.getHeight() / 2, 1, 1);
        return rgb[0];
    }

    @Test
    public void historyShowsEachEarlierPictureAndRestoresTheOneShown() {
        AppState.toolSize = 3;
        // Two FIREs put a size-3 dot at (10, 5); six RIGHTs and two more FIREs put another at (16,
        // 5).
        press(Canvas.FIRE, 2);
        press(Canvas.RIGHT, 6);
        press(Canvas.FIRE, 2);
        assertEquals(0xFFFF0000, pixel(16, 5));
        ImageViewCanvas history = new ImageViewCanvas(1);
        // The viewer opens on a picture whose centre is white, and RIGHT steps to one whose centre
        // is red.
        assertEquals(0xFFFFFFFF, shownCentre(history));
        history.keyPressed(history.getKeyCode(Canvas.RIGHT));
        assertEquals(0xFFFF0000, shownCentre(history));
        // The left soft key restores the picture shown, and after showNotify the document has the
        // first dot but not the second.
        history.keyPressed(KeyCodes.leftSoftKey);
        editor.showNotify();
        assertEquals(0xFFFF0000, pixel(10, 5));
        assertEquals(0xFFFFFFFF, pixel(16, 5));
        history = new ImageViewCanvas(1);
        history.keyPressed(history.getKeyCode(Canvas.LEFT));
        assertEquals(0xFFFF0000, shownCentre(history));
    }

    @Test
    public void everyPalettePickSetsThePenColourAndReturns() {
        // Each pass opens a new palette and moves i steps right, covering eleven picks.
        for (int i = 1; i <= 11; i++) {
            GradientCanvas palette = new GradientCanvas();
            for (int k = 0; k < i; k++) {
                palette.keyPressed(palette.getKeyCode(Canvas.RIGHT));
            }
            // The palette is painted before Globals' alpha and colour are packed as the expected
            // pick.
            palette.paint(Image.createImage(palette.getWidth(), palette.getHeight()).getGraphics());
            int picked = ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue);
            // Clearing primaryColor makes sure the soft key, not an earlier pass, sets it.
            AppState.primaryColor = 0;
            palette.keyPressed(KeyCodes.leftSoftKey);
            assertEquals(picked, AppState.primaryColor);
        }
        // After every pick the editor is the current screen again.
        assertEquals(editor, TestMidlet.current());
    }

    @Test
    public void paletteKeyZeroSwapsInTheStoredColour() {
        GradientCanvas palette = new GradientCanvas();
        Image screen = Image.createImage(palette.getWidth(), palette.getHeight());
        palette.paint(screen.getGraphics());
        int picked = ImageUtil.packArgb(Globals.alpha, Globals.red, Globals.green, Globals.blue);
        AppState.secondaryColor = 0xFF123456;
        // Key 0 swaps in the stored colour: after a repaint and the soft key, secondaryColor
        // becomes primary and the picked colour is stored.
        palette.keyPressed(Canvas.KEY_NUM0);
        palette.paint(screen.getGraphics());
        palette.keyPressed(KeyCodes.leftSoftKey);
        assertEquals(0xFF123456, AppState.primaryColor);
        assertEquals(picked, AppState.secondaryColor);
    }

    @Test
    public void resizeGivesTheTypedSize() {
        ScaleSettingsCanvas resize = new ScaleSettingsCanvas(editor, Strings.texts[94], 0);
        // Typing 4 then 0 enters a width of 40; after UP, 3 gives a height of 3, and the soft key
        // applies both.
        resize.keyPressed(Canvas.KEY_NUM4);
        resize.keyPressed(Canvas.KEY_NUM0);
        resize.keyPressed(resize.getKeyCode(Canvas.UP));
        resize.keyPressed(Canvas.KEY_NUM3);
        resize.keyPressed(KeyCodes.leftSoftKey);
        assertEquals(40, AppState.canvas.width);
        assertEquals(3, AppState.canvas.height);
    }

    @Test
    public void copyMoveApplyMovesThePixels() throws Exception {
        AppState.canvas.pixels[2 * 20 + 2] = 0xFF0000FF;
        // From (10, 5), eight LEFTs and three UPs put the cursor on the blue pixel at (2, 2).
        press(Canvas.LEFT, 8);
        press(Canvas.UP, 3);
        // Item Strings.texts[83] starts a selection: FIRE, one step down-right and FIRE again mark
        // a region from (2, 2) and set hasImage.
        choose(new MenuCanvas((byte) 3, editor, null), Strings.texts[83]);
        press(Canvas.FIRE, 1);
        press(Canvas.RIGHT, 1);
        press(Canvas.DOWN, 1);
        press(Canvas.FIRE, 1);
        assertTrue(AppState.hasImage);
        press(Canvas.RIGHT, 5);
        // Item Strings.texts[87] applies the selection moved five columns right, copying blue to
        // (7, 2). The original stays at (2, 2) and hasImage is cleared.
        choose(new MenuCanvas((byte) 3, editor, null), Strings.texts[87]);
        assertEquals(0xFF0000FF, pixel(7, 2));
        assertEquals(0xFF0000FF, pixel(2, 2));
        assertTrue(!AppState.hasImage);
    }

    @Test
    public void greyFromHsvKeepsItsBrightness() {
        // Saturation 0 gives grey whatever the hue, here -1; value 0.5 of 255 is 127.5, which
        // comes out as 0x7F in each channel, with no alpha byte.
        assertEquals(0x7F7F7F, ImageUtil.hsvToRgb(-1, 0, 0.5f));
    }
}
