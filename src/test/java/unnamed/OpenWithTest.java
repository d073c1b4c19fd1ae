/*
 * Hands a file on the test card to the app through the content-handler Registry, as another
 * application would. A PNG must open in the editor with its name, size and pixels, and leave the
 * main screen current. A file that is not a picture must come back with status CANCELLED.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

import Main.PPM;

public class OpenWithTest {
    @Test
    public void invocationThroughTheRegistryOpensTheImageInTheEditor() throws Exception {
        TestMidlet.start();
        BufferedImage png = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(3, 2, 0xFF00FF00);
        ImageIO.write(png, "png", new File(TestMidlet.card(), "c/handed.png"));

        Invocation invocation = new Invocation("file:///c/handed.png", null, null);
        invocation.setAction("open");
        // The invocation is made through another application's registry, so the app receives it as
        // an outside request.
        Registry.getRegistry("another.App").invoke(invocation);

        assertEquals(Invocation.OK, invocation.getStatus());
        assertEquals("handed", PPM.instance.imageName);
        assertEquals(7, AppState.canvas.width);
        // Pixels are stored row by row, so (3,2) in a 7-wide image is at index 2*7+3 = 17.
        assertEquals(0xFF00FF00, AppState.canvas.pixels[2 * 7 + 3]);
        assertEquals(PPM.instance.mainScreen, TestMidlet.current());
    }

    /**
     * The timeout makes the test fail rather than wait for ever if the invocation never completes.
     */
    @Test(timeout = 5000)
    public void aFileThatIsNoPictureIsHandedBackUnopened() throws Exception {
        TestMidlet.start();
        Files.write(new File(TestMidlet.card(), "c/broken.png").toPath(), "no picture".getBytes());

        Invocation invocation = new Invocation("file:///c/broken.png", null, null);
        invocation.setAction("open");
        Registry.getRegistry("another.App").invoke(invocation);

        assertEquals(Invocation.CANCELLED, invocation.getStatus());
    }
}
