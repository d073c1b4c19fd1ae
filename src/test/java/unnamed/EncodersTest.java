/*
 * Encodes small generated images with the app's JPEG, PNG, palette PNG, indexed BMP and GIF
 * encoders, then decodes the bytes with ImageIO and checks the size and the pixels. Lossy outputs
 * are measured by mean per-channel error against a threshold. Lossless outputs are compared
 * exactly, after clearTransparent sets every pixel with alpha 0 to 0 so that the RGB stored under
 * full transparency does not matter. TestMidlet.start runs once before the tests, since every test
 * builds javax.microedition Image objects.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EncodersTest {
    /**
     * Colour passed to setTransparent in the GIF test and placed in both frames; it decodes with
     * alpha 0, which clearTransparent turns into 0.
     */
    private static final int KEY = 0xFF65D821;

    @BeforeClass
    public static void boot() {
        TestMidlet.start();
    }

    /** Width and height not multiples of 8: edge blocks repeat the last row and column. */
    @Test
    public void jpegDecodesCloseToTheImage() throws Exception {
        // 21 = 2*8+5 and 13 = 8+5, so the right column and the bottom row of blocks are only
        // partly covered by pixels.
        int[] argb = gradient(21, 13);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegEncoder(95).encode(Image.createRGBImage(argb, 21, 13, false), out);
        // A threshold of 3 allows JPEG's loss at quality 95 but fails if blocks or channels are
        // misplaced.
        assertTrue(meanError(argb, decode(out.toByteArray(), 21, 13)) < 3);
    }

    @Test
    public void pngKeepsAlphaOnlyWhenAsked() throws Exception {
        int[] argb = gradient(13, 7);
        for (int i = 0; i < argb.length; i++) {
            // Keeps the RGB and replaces alpha with (i*37)&0xFF, so alphas vary; for example i=7
            // gives 259&0xFF = 3, and i=0 gives alpha 0.
            argb[i] = argb[i] & 0xFFFFFF | (i * 37 & 0xFF) << 24;
        }
        Image image = Image.createRGBImage(argb, 13, 7, true);
        // Pass 0 asks the encoder to keep alpha and pass 1 asks it to drop alpha.
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new PngEncoder().encode(out, image, pass == 0);
            int[] expected = new int[argb.length];
            // Expected pixels are read back from the Image rather than taken from argb, so the
            // check holds for whatever pixels the Image stores.
            image.getRGB(expected, 0, 13, 0, 0, 13, 7);
            // With alpha dropped the decoded pixels are opaque, so only the alpha byte is forced
            // to FF and the RGB must still match exactly.
            for (int i = 0; pass == 1 && i < expected.length; i++) {
                expected[i] |= 0xFF000000;
            }
            assertArrayEquals(expected, decode(out.toByteArray(), 13, 7));
        }
    }

    /** Few colours are kept exactly; alpha below 128 becomes the tRNS entry. */
    @Test
    public void palettePngKeepsColoursAndTransparency() throws Exception {
        // Four opaque colours, with red used twice, plus two pixels whose alpha (0x10 and 0) is
        // below 128.
        int[] argb = {0xFFFF0000, 0x10FFFFFF, 0xFF0000FF, 0xFF00FF00, 0x00000000, 0xFFFF0000};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PngWriter().write(Image.createRGBImage(argb, 3, 2, true), out);
        // The white pixel with alpha 0x10 is expected as 0, so it must decode fully transparent
        // and not as a half-transparent white.
        assertArrayEquals(new int[] {0xFFFF0000, 0, 0xFF0000FF, 0xFF00FF00, 0, 0xFFFF0000},
                clearTransparent(decode(out.toByteArray(), 3, 2)));
    }

    /** More than 256 colours go through the octree quantizer; rows are padded to 4 bytes. */
    @Test
    public void indexedBmpReducesManyColours() throws Exception {
        // Red steps with x and green with y, so the 30x30 image has 900 distinct colours, far more
        // than an 8-bit palette holds.
        int[] argb = gradient(30, 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The constructor writes the whole file; there is no separate write call.
        new IndexedBmpWriter(Image.createRGBImage(argb, 30, 30, false), new DataOutputStream(out));
        byte[] bmp = out.toByteArray();
        // Byte 28 is the low byte of the bits-per-pixel field in the standard BMP info header
        // (14-byte file header plus offset 14), so 8 means a palette image.
        assertEquals(8, bmp[28]);
        // The threshold is looser than JPEG's because 900 colours are reduced to at most 256.
        assertTrue(meanError(argb, decode(bmp, 30, 30)) < 12);
    }

    /** Two frames with delay, loop block and key colour; 4096 random pixels refill the LZW table. */
    @Test
    public void gifAnimationKeepsFramesDelayLoopAndKey() throws Exception {
        int[] first = new int[64 * 64];
        java.util.Random random = new java.util.Random(3);
        for (int i = 0; i < first.length; i++) {
            // At most 200 distinct colours, so the frame fits one 256-entry table and can be
            // compared exactly.
            first[i] = 0xFF000000 | random.nextInt(200) * 0x010305;
        }
        // Puts one key-coloured pixel into the large frame as well, so transparency is checked
        // there too.
        first[5] = KEY;
        int[] second = {0xFF123456, KEY, 0xFFFFFFFF, 0xFF000000};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.start(out);
        encoder.setTransparent(KEY);
        // The delay is given in milliseconds; GIF stores hundredths, which is why the metadata
        // check expects "12".
        encoder.setDelay(120);
        // A repeat count of 0 is the setting this test expects to produce the NETSCAPE2.0 loop
        // block checked at the end.
        encoder.setRepeat(0);
        encoder.addFrame(Image.createRGBImage(first, 64, 64, false));
        encoder.addFrame(Image.createRGBImage(second, 2, 2, false));
        encoder.finish();

        // getNumImages(true) scans the whole stream, so a missing or broken second frame shows up
        // as a wrong count.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(2, reader.getNumImages(true));
        // The key pixel is expected to decode transparent, which clearTransparent reports as 0.
        first[5] = 0;
        assertArrayEquals(first, clearTransparent(pixels(reader.read(0))));
        assertArrayEquals(new int[] {0xFF123456, 0, 0xFFFFFFFF, 0xFF000000}, clearTransparent(pixels(reader.read(1))));
        IIOMetadataNode frame = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode control = (IIOMetadataNode) frame.getElementsByTagName("GraphicControlExtension").item(0);
        assertEquals("12", control.getAttribute("delayTime"));
        // ISO-8859-1 maps each byte to one char, so the ASCII header and block name can be
        // searched as text.
        String text = new String(out.toByteArray(), "ISO-8859-1");
        assertTrue(text.startsWith("GIF89a") && text.indexOf("NETSCAPE2.0") > 0);
    }

    @Test
    public void gif87HoldsTheRemappedImage() throws Exception {
        int[] argb = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // remapPixels with a limit of 256 leaves these six colours as they are, so the GIF87a
        // output must decode to argb exactly.
        new GifWriter(ImageUtil.remapPixels(Image.createRGBImage(argb, 3, 2, false), 256)).write(out);
        assertEquals("GIF87a", new String(out.toByteArray(), 0, 6, "ISO-8859-1"));
        assertArrayEquals(argb, decode(out.toByteArray(), 3, 2));
    }

    private static int[] gradient(int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red is x*255/w, green y*255/h, blue (x+y)*4; << binds tighter than | and * /
                // tighter than <<. Blue stays below 256 only while x+y ≤ 63, which holds for every
                // size used (at most 29+29 gives 232). Example: x=10, w=21 gives red 2550/21 =
                // 121.
                argb[y * w + x] = 0xFF000000 | x * 255 / w << 16 | y * 255 / h << 8 | (x + y) * 4;
            }
        }
        return argb;
    }

    private static int[] decode(byte[] data, int w, int h) throws Exception {
        // ImageIO picks the reader from the bytes' content, so the same helper serves JPEG, PNG,
        // BMP and GIF.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(w, image.getWidth());
        assertEquals(h, image.getHeight());
        return pixels(image);
    }

    private static int[] pixels(BufferedImage image) {
        // getRGB returns default ARGB ints, row by row, with a scan width equal to the image
        // width.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static int[] clearTransparent(int[] argb) {
        for (int i = 0; i < argb.length; i++) {
            // Any pixel with alpha 0 is zeroed whole, since encoders and decoders can store
            // different RGB under full transparency.
            if (argb[i] >>> 24 == 0) {
                argb[i] = 0;
            }
        }
        return argb;
    }

    /** Mean absolute difference per channel. */
    private static double meanError(int[] a, int[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            // Shifts 0, 8 and 16 pick blue, green and red; alpha is ignored.
            for (int s = 0; s < 24; s += 8) {
                sum += Math.abs((a[i] >> s & 0xFF) - (b[i] >> s & 0xFF));
            }
        }
        // Divides the summed differences by three channels times the pixel count.
        return sum / (3.0 * a.length);
    }
}
