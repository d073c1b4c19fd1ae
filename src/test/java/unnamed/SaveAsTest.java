package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import Main.Globals;
import Main.PPM;

public class SaveAsTest {
    @Test
    public void nameFormWritesTheImageIntoTheFolderAndReturnsToTheEditor() throws Exception {
        TestMidlet.start();
        new File(TestMidlet.card(), "c/saved").mkdirs();
        int[] rgb = new int[6 * 4];
        rgb[5] = 0xFF112233;
        Globals.currentImage = Image.createRGBImage(rgb, 6, 4, true);
        Globals.lastDirectory = "/c/saved/";
        Globals.formatIndex = 2;
        Globals.bitDepth = 0;
        PPM.instance.imageName = "art";

        SettingsCanvasAlt form = new SettingsCanvasAlt(PPM.instance.mainScreen);
        Field ok = SettingsCanvasAlt.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        form.commandAction((Command) ok.get(form), form);

        File file = new File(TestMidlet.card(), "c/saved/art.png");
        for (int i = 0; i < 100 && PPM.instance.progress.active; i++) {
            TestMidlet.sleep(50);
        }
        BufferedImage png = ImageIO.read(file);
        assertEquals(6, png.getWidth());
        assertEquals(0xFF112233, png.getRGB(5, 0));
        assertEquals(0, png.getRGB(0, 0) >>> 24);
        assertEquals(PPM.instance.mainScreen, TestMidlet.current());
    }
}
