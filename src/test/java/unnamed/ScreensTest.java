/*
 * Checks single screens in the running emulator. It covers the transparency screen when editing
 * the document and when exporting, the file browser on an empty folder and on a file that cannot
 * be decoded, a video that cannot play, a preview whose path is too long, and colour-picker input
 * that must leave the colour as it was. The emulator starts once for the class. The tests share
 * Globals and AppState, so each sets the values it reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;

public class ScreensTest {
    @BeforeClass
    public static void start() {
        TestMidlet.start();
    }

    @Test
    public void transparencyOnTheDocumentReturnsToTheEditor() {
        AppState.filled = true;
        AppState.secondaryColor = 0xFFFFFFFF;
        PPM.instance.mainScreen.setSize(10, 10);
        AppState.canvas.pixels[0] = 0xFFFF0000;
        AppState.canvas.pixels[55] = 0xFFFF0000;
        // The byte argument 1 makes the screen work on the document (AppState.canvas) and return
        // to the editor.
        TransparencyScreen screen = new TransparencyScreen(PPM.instance.mainScreen, (byte) 1);
        // With no arrow pressed, FIRE makes the red of pixel 0 transparent. Both red pixels keep
        // their RGB with alpha 0, and white stays opaque.
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        assertEquals(0x00FF0000, AppState.canvas.pixels[0]);
        assertEquals(0x00FF0000, AppState.canvas.pixels[55]);
        assertEquals(0xFFFFFFFF, AppState.canvas.pixels[1]);
        assertEquals(1, AppState.count);
        screen.keyPressed(KeyCodes.leftSoftKey);
        assertTrue(TestMidlet.current() == PPM.instance.mainScreen);
    }

    @Test
    public void transparencyBeforeExportGoesOnToTheFolderPicker() {
        Globals.currentImage = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFFFFFFFF }, 2, 1, true);
        // This constructor works on Globals.currentImage and goes on to the folder picker instead.
        TransparencyScreen screen = new TransparencyScreen(PPM.instance.mainScreen);
        // RIGHT moves the choice to the second colour, so white becomes 0x00FFFFFF and red stays.
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        int[] rgb = new int[2];
        Globals.currentImage.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] { 0xFFFF0000, 0x00FFFFFF }, rgb);
        screen.keyPressed(KeyCodes.leftSoftKey);
        assertTrue(TestMidlet.current() instanceof FileBrowserCanvas);
    }

    @Test
    public void anEmptyFolderOpensNothingAndATapClosesTheMenu() throws Exception {
        new File(TestMidlet.card(), "c/empty").mkdirs();
        FileBrowserCanvas browser = new FileBrowserCanvas("/c/empty/");
        // FIRE finds nothing to open, then the left soft key opens the menu.
        browser.keyPressed(browser.getKeyCode(Canvas.FIRE));
        browser.keyPressed(KeyCodes.leftSoftKey);
        Field menuOpen = FileBrowserCanvas.class.getDeclaredField("menuOpen");
        menuOpen.setAccessible(true);
        assertTrue(menuOpen.getBoolean(browser));
        // A tap on the bottom row of the screen must close the menu.
        browser.pointerPressed(0, browser.getHeight() - 1);
        assertFalse(menuOpen.getBoolean(browser));
    }

    @Test
    public void aFileNoDecoderReadsStaysInTheBrowser() throws Exception {
        new File(TestMidlet.card(), "c/broken").mkdirs();
        // A .png name holding bytes that are not a picture.
        FileOutputStream out = new FileOutputStream(new File(TestMidlet.card(), "c/broken/b.png"));
        out.write("no picture".getBytes());
        out.close();
        Globals.lastDirectory = "/c/broken/";
        FileBrowserCanvas browser = new FileBrowserCanvas("/c/broken/");
        PPM.display.setCurrent(browser);
        assertTrue(TestMidlet.current() == browser);
        // Opening the file fails, and the browser must still be the current screen.
        browser.keyPressed(browser.getKeyCode(Canvas.FIRE));
        assertTrue(TestMidlet.current() == browser);
    }

    @Test
    public void aVideoThatCannotPlayTakesOnlyBackWhichClosesTheFile() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(TestMidlet.card(), "c/clip.3gp"));
        out.write("no video".getBytes());
        out.close();
        VideoPlayerCanvas video = new VideoPlayerCanvas(new MenuCanvas((byte) 0), "/c/clip.3gp");
        // LEFT and FIRE are pressed to check that only Back acts; Back must close the private
        // fileConnection.
        video.keyPressed(video.getKeyCode(Canvas.LEFT));
        video.keyPressed(video.getKeyCode(Canvas.FIRE));
        video.keyPressed(KeyCodes.rightSoftKey);
        Field file = VideoPlayerCanvas.class.getDeclaredField("fileConnection");
        file.setAccessible(true);
        assertFalse(((FileConnection) file.get(video)).isOpen());
    }

    @Test
    public void aPreviewThatFailsShowsTheFailure() throws Exception {
        // a path past the 512 characters the form's path field takes
        String folder = "/c/";
        // Each segment is 19 characters, so 32 of them plus "/c/" make 611 characters, which is
        // past 512. Every eighth segment ends in "/", which makes four folders whose names are 151
        // characters each.
        for (int i = 0; i < 32; i++) {
            folder += i % 8 == 7 ? "a-long-folder-name/" : "a-long-folder-name-";
        }
        new File(TestMidlet.card(), folder).mkdirs();
        new FileOutputStream(new File(TestMidlet.card(), folder + "p.png")).close();
        FilePreviewForm preview = new FilePreviewForm(new MenuCanvas((byte) 0), folder, "p.png");
        // The form holds a single item, the shown failure.
        assertEquals(1, preview.size());
    }

    @Test
    public void holdingFiveOrDraggingOverAGapKeepsTheColour() {
        Globals.red = 200;
        Globals.green = 100;
        Globals.blue = 50;
        ColorPickerCanvas picker = new ColorPickerCanvas();
        // Holds 5 for 100 ms before releasing it.
        picker.keyRepeated(Canvas.KEY_NUM5);
        TestMidlet.sleep(100);
        picker.keyReleased(Canvas.KEY_NUM5);
        // A y position computed from the font and picker heights, so that the drag falls in the
        // gap below the first bar.
        int gapBelowFirstBar = Globals.font.getHeight() + 9 + (picker.getHeight() - UiRenderer.getFontHeight() * 3) / 7;
        picker.pointerDragged(picker.getWidth() / 2, gapBelowFirstBar);
        TestMidlet.sleep(20);
        // Neither the held key nor the drag may change 200, 100, 50.
        assertArrayEquals(new int[] { 200, 100, 50 }, new int[] { Globals.red, Globals.green, Globals.blue });
        picker.keyPressed(KeyCodes.rightSoftKey);
    }
}
