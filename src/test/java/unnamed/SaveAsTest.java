/*
 * Drives the save-as flow in the running emulator and checks the result on the emulator's card
 * folder. Each test builds a small image, shows the folder browser and works its soft-key menu to
 * make a folder or save. The saved file is then read back with ImageIO, and the test checks which
 * screen is shown. pickerMenu opens the menu, picks an item and confirms the form through ok(),
 * then waits for the background progress to end. emptyFolder resets the folder and
 * Globals.lastDirectory before each test, so every test starts at an empty /c/saved/.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;

public class SaveAsTest {
    private static final File SAVED = new File(TestMidlet.card(), "c/saved");

    @Before
    public void emptyFolder() {
        TestMidlet.start();
        // mkdirs runs first so that listFiles finds both folders on a first run. NewFolder is
        // emptied before SAVED, because File.delete on a folder only succeeds once the folder is
        // empty.
        new File(SAVED, "NewFolder").mkdirs();
        for (File dir : new File[] { new File(SAVED, "NewFolder"), SAVED }) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        // The picker opens here, so saves land in SAVED.
        Globals.lastDirectory = "/c/saved/";
    }

    /** The OK command of the screen, given to its listener as a user's OK is. */
    private static void ok(Displayable screen) throws Exception {
        // Reads the emulator's private listener of the Displayable and that listener's okCommand
        // field. If either field is renamed, this throws NoSuchFieldException.
        Field listenerField = Displayable.class.getDeclaredField("listener");
        listenerField.setAccessible(true);
        CommandListener listener = (CommandListener) listenerField.get(screen);
        Field ok = listener.getClass().getDeclaredField("okCommand");
        ok.setAccessible(true);
        listener.commandAction((Command) ok.get(listener), screen);
    }

    /** In the folder picker shown now: menu item `item` (0 Save here, 2 New folder), then OK on its form. */
    private static void pickerMenu(int item, String name) throws Exception {
        // Set before the menu runs, so the form opened from the menu works with this name; item 2
        // gets an empty name.
        PPM.instance.imageName = name;
        FileBrowserCanvas picker = (FileBrowserCanvas) TestMidlet.current();
        // The left soft key opens the menu at its first item, and each DOWN moves one item, so
        // `item` presses reach menu entry `item`.
        picker.keyPressed(KeyCodes.leftSoftKey);
        for (int i = 0; i < item; i++) {
            picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
        }
        picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
        // The form opened by FIRE is now the current screen, and its OK is what gets pressed.
        ok((Displayable) TestMidlet.current());
        // Waits at most 100 × 50 ms = 5 s, and stops early once the save's progress is no longer
        // active, so the file exists before any assertion.
        for (int i = 0; i < 100 && PPM.instance.progress.active; i++) {
            TestMidlet.sleep(50);
        }
    }

    private static void showPicker() {
        // A 6x4 image that is all zero (fully transparent) except rgb[5], which is pixel (5, 0) in
        // a 6-wide row.
        int[] rgb = new int[6 * 4];
        rgb[5] = 0xFF112233;
        Globals.currentImage = Image.createRGBImage(rgb, 6, 4, true);
        Globals.formatIndex = 2;
        Globals.bitDepth = 0;
        // The editor is given as the screen to go back to, and the first test expects it after the
        // save.
        PPM.display.setCurrent(new FileBrowserCanvas(Globals.lastDirectory, PPM.instance.mainScreen));
    }

    @Test
    public void savesIntoANewFolderAndReturnsToTheEditor() throws Exception {
        showPicker();
        // The first call makes the folder, and the second saves into it as art.png.
        pickerMenu(2, "");
        pickerMenu(0, "art");
        BufferedImage png = ImageIO.read(new File(SAVED, "NewFolder/art.png"));
        assertEquals(6, png.getWidth());
        assertEquals(0xFF112233, png.getRGB(5, 0));
        // The top 8 bits are the alpha, so a 0 here shows the saved PNG kept the transparent
        // pixel.
        assertEquals(0, png.getRGB(0, 0) >>> 24);
        assertEquals(PPM.instance.mainScreen, TestMidlet.current());
    }

    /** As PNG, then as 24-bit BMP. */
    @Test
    public void anExistingNameShowsTheErrorThenThePicker() throws Exception {
        for (int format = 2; format > 0; format--) {
            // Saves the same name twice with each format; only the second save finds the file
            // already there.
            for (int i = 0; i < 2; i++) {
                showPicker();
                Globals.formatIndex = format;
                Globals.bitDepth = format == 1 ? 24 : 0;
                pickerMenu(0, "twice");
            }
            assertTrue(TestMidlet.current() instanceof Alert);
            // After 2 s the alert has closed and the picker is back.
            TestMidlet.sleep(2000);
            assertTrue(TestMidlet.current() instanceof FileBrowserCanvas);
        }
    }

    /** The format screen as the editor opens it, moved to `format`, then OK. */
    private static ExportOptionsCanvas chooseFormat(int format) {
        ExportOptionsCanvas options = new ExportOptionsCanvas(PPM.instance.mainScreen);
        // Counts DOWN presses modulo 6 from the current Globals.formatIndex. For example, from 2
        // to 0 it takes 4 presses (2→3→4→5→0), and from 2 to 2 it takes none.
        for (int i = Globals.formatIndex; i != format; i = (i + 1) % 6) {
            options.keyPressed(options.getKeyCode(Canvas.DOWN));
        }
        // Confirms the highlighted format.
        options.keyPressed(KeyCodes.leftSoftKey);
        return options;
    }

    @Test
    public void backOnTransparencyThenJpgAndGif89AtQualityZero() throws Exception {
        AppState.filled = true;
        AppState.secondaryColor = 0xFFFFFFFF;
        AppState.prepare();
        PPM.instance.mainScreen.setSize(8, 6);
        AppState.canvas.pixels[0] = 0xFFFF0000;
        Globals.formatIndex = 2;
        // No key moves are needed, and PNG goes on to the transparency screen.
        ExportOptionsCanvas options = chooseFormat(2);
        TransparencyScreen transparency = (TransparencyScreen) TestMidlet.current();
        transparency.keyPressed(transparency.getKeyCode(Canvas.FIRE));
        // FIRE picks a colour, then the right soft key goes back, and the format screen must come
        // back.
        transparency.keyPressed(KeyCodes.rightSoftKey);
        assertEquals(options, TestMidlet.current());
        // The format is confirmed again and the transparency screen is passed with the left soft
        // key. The saved pixel (0, 0) is still opaque red, so the earlier pick was dropped.
        options.keyPressed(KeyCodes.leftSoftKey);
        ((TransparencyScreen) TestMidlet.current()).keyPressed(KeyCodes.leftSoftKey);
        pickerMenu(0, "kept");
        assertEquals(0xFFFF0000, ImageIO.read(new File(SAVED, "kept.png")).getRGB(0, 0));

        // JPG goes straight to the picker without a transparency screen.
        chooseFormat(0);
        pickerMenu(0, "q0");
        assertEquals(8, ImageIO.read(new File(SAVED, "q0.jpg")).getWidth());
        chooseFormat(3);
        ((TransparencyScreen) TestMidlet.current()).keyPressed(KeyCodes.leftSoftKey);
        // The same base name q0 does not clash, because the extensions differ.
        pickerMenu(0, "q0");
        assertEquals(8, ImageIO.read(new File(SAVED, "q0.gif")).getWidth());
    }
}
