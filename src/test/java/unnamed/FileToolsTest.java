/*
 * Runs the file tools from the app's own screens on a fresh folder under the emulated card and
 * checks the files they leave, reading them back with ImageIO or FrameSet. Each test sets the
 * Globals the tools read (formatIndex, bitDepth, lastDirectory), opens a browser, options canvas
 * or form, and sends key presses or commands. Where the work ends with a change of screen, the
 * test polls TestMidlet.current() for up to about five seconds instead of assuming the change has
 * already happened. Input GIFs and PNGs are built with ImageIO from the three solid colours in
 * COLORS.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.Globals;
import Main.KeyCodes;
import Main.PPM;

/** Convert, Make GIF and AniGif->Png started from the file browser on files in the card's c/t7t/. */
public class FileToolsTest {
    /**
     * Frame i of every generated GIF or PNG set is a 4x3 image filled with COLORS[i].
     */
    private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    @BeforeClass
    public static void boot() {
        TestMidlet.start();
    }

    /** Convert [130] on a GIF writes its frames as 1.png, 2.png, 3.png in the folder "anim". */
    @Test
    public void convertWritesTheNumberedFrames() throws Exception {
        File dir = folder("conv");
        writeGif(new File(dir, "anim.gif"));
        // These tests pair format index 2 with .png output and index 0 with .jpg output.
        Globals.formatIndex = 2;
        // Menu item 3 on the first entry, anim.gif, is Convert; it opens the ConvertOptionsCanvas
        // read on the next line.
        FileBrowserCanvas browser = menu("/c/t7t/conv/", 3);
        ConvertOptionsCanvas options = (ConvertOptionsCanvas) TestMidlet.current();
        // The left soft key starts the conversion; the loop below waits for up to 100 × 50 ms for
        // the browser to return.
        options.keyPressed(KeyCodes.leftSoftKey);
        for (int i = 0; i < 100 && TestMidlet.current() != browser; i++) {
            TestMidlet.sleep(50);
        }
        for (int i = 0; i < COLORS.length; i++) {
            // Pixel (1,1) lies inside every 4x3 frame, and each numbered file must carry its own
            // frame's colour in order.
            assertEquals(COLORS[i], ImageIO.read(new File(dir, "anim/" + (i + 1) + ".png")).getRGB(1, 1));
        }
        // Exactly three entries, so the conversion wrote nothing else into the folder.
        assertEquals(3, new File(dir, "anim").list().length);
    }

    /** Convert to PNG, then to JPG, on a GIF and on a PSD: the second writes into the folders the first made. */
    @Test
    public void convertTwiceWritesIntoTheSameFolders() throws Exception {
        File dir = folder("twice");
        writeGif(new File(dir, "anim.gif"));
        // A minimal PSD: signature, version 1, 6 reserved bytes, 3 channels, height 1, width 1,
        // depth 8, colour mode 3 (RGB). The 14 zero bytes are three empty 4-byte section lengths
        // and compression 0 (raw); the last three bytes are one sample for each channel plane.
        DataOutputStream psd = new DataOutputStream(new FileOutputStream(new File(dir, "flat.psd")));
        psd.writeBytes("8BPS");
        psd.writeShort(1);
        psd.write(new byte[6]);
        psd.writeShort(3);
        psd.writeInt(1);
        psd.writeInt(1);
        psd.writeShort(8);
        psd.writeShort(3);
        psd.write(new byte[14]);
        psd.write(new byte[] {1, 2, 3});
        psd.close();
        Globals.bitDepth = 80;
        // Runs four conversions: PNG first from the GIF and then from the PSD, then JPG from both
        // again, so the second round finds the folders already present.
        for (int format = 2; format >= 0; format -= 2) {
            for (int psdSource = 0; psdSource < 2; psdSource++) {
                Globals.formatIndex = format;
                FileBrowserCanvas browser = new FileBrowserCanvas("/c/t7t/twice/");
                // The last argument tells the options canvas that the source is the PSD.
                ConvertOptionsCanvas options = new ConvertOptionsCanvas(browser, "/c/t7t/twice/",
                        psdSource == 1 ? "flat.psd" : "anim.gif", psdSource == 1);
                options.keyPressed(KeyCodes.leftSoftKey);
                for (int i = 0; i < 100 && TestMidlet.current() != browser; i++) {
                    TestMidlet.sleep(50);
                }
            }
        }
        // The JPG files sit in the folders that the PNG round created, named after each source
        // file without its extension.
        assertTrue(new File(dir, "anim/3.jpg").exists());
        assertTrue(new File(dir, "flat/1.jpg").exists());
    }

    /** Make GIF [124] on 1.png joins 1.png, 2.png, 3.png into a GIF that decodes to them. */
    @Test
    public void makeGifDecodesBackToItsFrames() throws Exception {
        File dir = folder("make");
        for (int i = 0; i < COLORS.length; i++) {
            ImageIO.write(frame(COLORS[i]), "png", new File(dir, (i + 1) + ".png"));
        }
        FileBrowserCanvas browser = new FileBrowserCanvas("/c/t7t/make/");
        // The constructor shows its own form, which is then fetched from the display.
        GifExportForm export = new GifExportForm(browser, "/c/t7t/make/", "1.png");
        Form form = (Form) TestMidlet.current();
        ((TextField) form.get(0)).setString("20");
        ((TextField) form.get(1)).setString("out");
        // Field 0 holds the delay and field 1 the output name, so "out" should yield out.gif
        // beside the frames; SELECT_COMMAND submits the form.
        export.commandAction(List.SELECT_COMMAND, form);
        for (int i = 0; i < 100 && TestMidlet.current() != browser; i++) {
            TestMidlet.sleep(50);
        }
        FrameSet frames = new FrameSet();
        // read returns 0 when the data is a GIF it could decode.
        assertEquals(0, frames.read(new FileInputStream(new File(dir, "out.gif"))));
        assertEquals(3, frames.getFrameCount());
        for (int i = 0; i < COLORS.length; i++) {
            int[] rgb = new int[1];
            // Reads pixel (1,1) of each decoded frame; the frames must keep the order 1.png,
            // 2.png, 3.png.
            frames.getFrame(i).getRGB(rgb, 0, 1, 1, 1, 1, 1);
            assertEquals(COLORS[i], rgb[0]);
        }
    }

    /** Make GIF with no delay stays on its form; into a folder that is not there it shows the error, then the browser. */
    @Test
    public void makeGifWithNoDelayOrNoFolder() throws Exception {
        ImageIO.write(frame(COLORS[0]), "png", new File(folder("nogif"), "1.png"));
        FileBrowserCanvas browser = new FileBrowserCanvas("/c/t7t/nogif/");
        GifExportForm export = new GifExportForm(browser, "/c/t7t/nogif/", "1.png");
        Form form = (Form) TestMidlet.current();
        ((TextField) form.get(0)).setString("");
        // With an empty delay the form must stay current right after the command, with no wait.
        export.commandAction(List.SELECT_COMMAND, form);
        assertEquals(form, TestMidlet.current());
        ((TextField) form.get(0)).setString("20");
        ((TextField) form.get(1)).setString("none/out");
        // "none/out" names a subfolder that was never created, so the write has to fail.
        export.commandAction(List.SELECT_COMMAND, form);
        for (int i = 0; i < 100 && !(TestMidlet.current() instanceof Alert); i++) {
            TestMidlet.sleep(50);
        }
        assertTrue(TestMidlet.current() instanceof Alert);
        // Waits past the alert's display time; after that the browser must be current again.
        TestMidlet.sleep(2000);
        assertEquals(browser, TestMidlet.current());
    }

    /** A write to a name that exists keeps its alert, then shows the given screen, or else the one shown before. */
    @Test
    public void aFailedWriteShowsItsAlertThenTheScreen() throws Exception {
        // An empty a.png makes the target name exist, so the export below fails.
        new File(folder("fail"), "a.png").createNewFile();
        Globals.lastDirectory = "/c/t7t/fail/";
        Globals.currentImage = Image.createImage(2, 2);
        Globals.formatIndex = 2;
        FileBrowserCanvas browser = new FileBrowserCanvas("/c/t7t/fail/");
        // The browser is made current so the second exporter, which gets no screen to return to,
        // has it as the screen shown before.
        Display.getDisplay(PPM.instance).setCurrent(browser);
        TestMidlet.sleep(100);
        // The first exporter gets the browser and the name "a" in lastDirectory; its alert is
        // expected at once, without polling.
        new ImageExporter(browser, "a");
        assertTrue(TestMidlet.current() instanceof Alert);
        TestMidlet.sleep(2000);
        assertEquals(browser, TestMidlet.current());
        // This exporter takes the full path without extension and the image, but no screen to
        // return to.
        new ImageExporter("/c/t7t/fail/a", Globals.currentImage);
        assertTrue(TestMidlet.current() instanceof Alert);
        TestMidlet.sleep(2000);
        assertEquals(browser, TestMidlet.current());
    }

    /** AniGif->Png puts the frames side by side in anim.gif.png. */
    @Test
    public void aniGifToPngLaysTheFramesSideBySide() throws Exception {
        File dir = folder("strip");
        writeGif(new File(dir, "anim.gif"));
        Globals.bitDepth = 15;
        // Menu item 2 is AniGif->Png; the file is expected to exist as soon as the key presses
        // return.
        menu("/c/t7t/strip/", 2);
        BufferedImage strip = ImageIO.read(new File(dir, "anim.gif.png"));
        // Three 4-pixel-wide frames next to each other give width 12.
        assertEquals(3 * 4, strip.getWidth());
        // Row 1 at x = 1, 5 and 9 is one interior pixel from each frame, left to right.
        int[] row = strip.getRGB(0, 1, 12, 1, null, 0, 12);
        assertArrayEquals(COLORS, new int[] {row[1], row[5], row[9]});
    }

    /** Opens the browser on dir, selects the first entry and picks the menu item at index item. */
    private static FileBrowserCanvas menu(String dir, int item) {
        FileBrowserCanvas browser = new FileBrowserCanvas(dir);
        Globals.lastDirectory = dir;
        Display.getDisplay(PPM.instance).setCurrent(browser);
        // The left soft key opens the menu for the selected entry, the first one in a new browser.
        browser.keyPressed(KeyCodes.leftSoftKey);
        for (int i = 0; i < item; i++) {
            // getKeyCode turns the DOWN game action into this device's key code, moving the menu
            // cursor one item per press.
            browser.keyPressed(browser.getKeyCode(Canvas.DOWN));
        }
        browser.keyPressed(browser.getKeyCode(Canvas.FIRE));
        return browser;
    }

    private static File folder(String name) {
        // The folder lies under the test card, so the app sees it as /c/t7t/name/.
        File dir = new File(TestMidlet.card(), "c/t7t/" + name);
        // Deleting first removes files from earlier runs, which the file counts and existence
        // checks would otherwise see.
        delete(dir);
        dir.mkdirs();
        return dir;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    private static BufferedImage frame(int color) {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 12; i++) {
            // i%4 and i/4 walk all 12 pixels of the 4x3 image, row by row.
            image.setRGB(i % 4, i / 4, color);
        }
        return image;
    }

    private static void writeGif(File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO's GIF writer writes the three frames as one sequence with default metadata.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < COLORS.length; i++) {
            writer.writeToSequence(new IIOImage(frame(COLORS[i]), null, null), null);
        }
        writer.endWriteSequence();
        out.close();
        // The bytes go to disk only after the image stream is closed, so the file holds the
        // complete GIF.
        FileOutputStream f = new FileOutputStream(file);
        f.write(bytes.toByteArray());
        f.close();
    }
}
