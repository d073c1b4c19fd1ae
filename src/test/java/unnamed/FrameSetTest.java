/*
 * Checks FrameSet's GIF decoding and the GIF viewer. One test decodes an animation written by
 * ImageIO, with real LZW, interlacing and delays. Other tests decode GIFs built byte by byte with
 * the nested Gif class, to reach transparency, local tables and disposal modes. Gif's constructor
 * writes the header and a global table; control and frame then append blocks in call order, and
 * read appends the trailer and decodes with FrameSet. pixels zeroes fully transparent pixels so
 * that only their transparency is compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.PPM;

public class FrameSetTest {
    /**
     * A and B are entries 0 and 1 of the hand-built GIFs' global table.
     */
    private static final int A = 0xFFFF0000;
    private static final int B = 0xFF00FF00;

    @BeforeClass
    public static void boot() {
        TestMidlet.start();
    }

    /** Real LZW (the table fills and is cleared), one interlaced frame, delays. */
    @Test
    public void readsTheFramesAndDelaysOfAnAnimation() throws Exception {
        int[] first = randomPixels(1);
        int[] second = randomPixels(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        // Delays are written in hundredths of a second; getDelay is expected to report
        // milliseconds, 70 and 120.
        writeFrame(writer, first, 7, true);
        writeFrame(writer, second, 12, false);
        writer.endWriteSequence();
        out.close();

        FrameSet frames = new FrameSet();
        assertEquals(0, frames.read(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, frames.getFrameCount());
        assertArrayEquals(first, pixels(frames.getFrame(0), 64, 64));
        assertArrayEquals(second, pixels(frames.getFrame(1), 64, 64));
        assertEquals(70, frames.getDelay(0));
        assertEquals(120, frames.getDelay(1));
    }

    /** The transparent index leaves the frame below; a local table overrides the global one. */
    @Test
    public void transparentPixelsShowThePreviousFrame() {
        Gif gif = new Gif(2, 2);
        // The first frame uses the global table with indices 0,0,0,0, so it is all A.
        gif.frame(0, 0, 2, 2, null, 0, 0, 0, 0);
        // The next frame gets disposal 1 and transparent index 3.
        gif.control(1, 3);
        // With local indices 3,1,3,0, index 3 is transparent and leaves A showing at pixels 0 and
        // 2, while 1 and 0 give 0x222222 and 0x111111 with alpha forced to FF.
        gif.frame(0, 0, 2, 2, new int[] {0x111111, 0x222222, 0x333333, 0x444444}, 3, 1, 3, 0);
        FrameSet frames = gif.read();
        assertArrayEquals(new int[] {A, A, A, A}, pixels(frames.getFrame(0), 2, 2));
        assertArrayEquals(new int[] {A, 0xFF222222, A, 0xFF111111}, pixels(frames.getFrame(1), 2, 2));
    }

    /** Disposal 2 clears the frame's area to transparent, 3 restores what was under it. */
    @Test
    public void disposalClearsOrRestoresTheFrameArea() {
        Gif gif = new Gif(3, 1);
        // Frame 0 fills the 3x1 screen with A.
        gif.frame(0, 0, 3, 1, null, 0, 0, 0);
        gif.control(2, -1);
        // B at x=0 gives frame 1 = {B, A, A}; its disposal 2 then clears x=0.
        gif.frame(0, 0, 1, 1, null, 1);
        gif.control(3, -1);
        // After the clear, B at x=1 gives {0, B, A}; this frame's disposal 3 marks x=1 to be
        // restored afterwards.
        gif.frame(1, 0, 1, 1, null, 1);
        // x=1 is restored to the A under it, then B at x=2 gives {0, A, B}; this frame has no
        // control block.
        gif.frame(2, 0, 1, 1, null, 1);
        FrameSet frames = gif.read();
        // Each image descriptor yields one frame, whether or not a control block comes before it.
        assertEquals(4, frames.getFrameCount());
        assertArrayEquals(new int[] {B, A, A}, pixels(frames.getFrame(1), 3, 1));
        assertArrayEquals(new int[] {0, B, A}, pixels(frames.getFrame(2), 3, 1));
        assertArrayEquals(new int[] {0, A, B}, pixels(frames.getFrame(3), 3, 1));
    }

    @Test
    public void notAGifGivesNoFrames() {
        FrameSet frames = new FrameSet();
        // The bytes start with a PNG signature; read is expected to return 1 and keep no frames.
        assertEquals(1, frames.read(new ByteArrayInputStream("\u0089PNG\r\n\u001a\n0000000".getBytes())));
        assertEquals(0, frames.getFrameCount());
    }

    /** The viewer opens a GIF from the card, and any key goes back. */
    @Test
    public void viewerShowsAGifAndAKeyGoesBack() throws Exception {
        Gif gif = new Gif(1, 1);
        gif.frame(0, 0, 1, 1, null, 0);
        gif.frame(0, 0, 1, 1, null, 1);
        // read() is not used here, so the trailer has to be written by hand.
        gif.out.write(0x3B);
        File file = writeCard("c/anim.gif", gif.out.toByteArray());
        try {
            Displayable back = (Displayable) TestMidlet.current();
            GifViewerCanvas viewer = new GifViewerCanvas(back, "/c/anim.gif", false);
            PPM.display.setCurrent(viewer);
            assertSame(viewer, TestMidlet.current());
            // Key 5 stands for any key; the viewer must return to the screen given to it.
            viewer.keyPressed(Canvas.KEY_NUM5);
            assertSame(back, TestMidlet.current());
        } finally {
            file.delete();
        }
    }

    /** The browser falls back to a still image when the viewer throws. */
    @Test(expected = IOException.class)
    public void viewerThrowsOnAFileThatIsNotAGif() throws Exception {
        // Bytes with an "FWS" header, which is not a GIF; with its last argument true the
        // constructor is expected to throw IOException.
        File file = writeCard("c/movie.swf", "FWS0000000000000".getBytes());
        try {
            new GifViewerCanvas(null, "/c/movie.swf", true);
        } finally {
            file.delete();
        }
    }

    private static File writeCard(String name, byte[] bytes) throws IOException {
        File file = new File(TestMidlet.card(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** 64x64 pixels of random colours from a 256-colour palette. */
    private static int[] randomPixels(long seed) {
        Random random = new Random(seed);
        int[] argb = new int[64 * 64];
        for (int i = 0; i < argb.length; i++) {
            // A random byte is repeated into all three channels and XORed with 0x00A050, the same
            // rule writeFrame uses for its palette, so every pixel is exactly a palette entry; for
            // example 0x10 gives 0x10B040.
            argb[i] = 0xFF000000 | ((random.nextInt(256) * 0x010101) ^ 0x00A050);
        }
        return argb;
    }

    private static void writeFrame(ImageWriter writer, int[] argb, int delay, boolean interlaced)
            throws IOException {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        for (int i = 0; i < 256; i++) {
            int c = (i * 0x010101) ^ 0x00A050;
            r[i] = (byte) (c >> 16);
            g[i] = (byte) (c >> 8);
            b[i] = (byte) c;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 256, r, g, b));
        // Since every colour is in the palette, setRGB stores exact indices and the decoded frame
        // can match argb exactly.
        image.setRGB(0, 0, 64, 64, argb, 0, 64);
        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT makes ImageIO's GIF writer interlace the frame, and MODE_DISABLED writes
        // rows in order.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        String format = meta.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
        IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
        control.setAttribute("delayTime", String.valueOf(delay));
        // The edited tree has to be set back into the metadata for the delay to be written.
        meta.setFromTree(format, root);
        writer.writeToSequence(new IIOImage(image, null, meta), param);
    }

    private static int[] pixels(Image image, int w, int h) {
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            if (argb[i] >>> 24 == 0) {
                argb[i] = 0;
            }
        }
        return argb;
    }

    /**
     * A GIF written by hand, global table {A, B, blue, white}. The LZW data sends a clear code
     * before every other pixel, so codes stay 3 bits wide.
     */
    private static class Gif {
        /**
         * Every block is appended to this buffer in call order, and read decodes the whole of it.
         */
        private ByteArrayOutputStream out = new ByteArrayOutputStream();

        Gif(int width, int height) {
            out.write('G');
            out.write('I');
            out.write('F');
            out.write('8');
            out.write('9');
            out.write('a');
            writeShort(width);
            writeShort(height);
            // 0x81 sets the global-table flag with size field 1, that is 2^(1+1) = 4 entries;
            // background index and aspect byte follow as 0.
            out.write(0x81);
            out.write(0);
            out.write(0);
            writeTable(new int[] {A, B, 0x0000FF, 0xFFFFFF});
        }

        /** A graphic control extension for the next frame; transparent -1 for none. */
        void control(int disposal, int transparent) {
            // Extension introducer 0x21, graphic-control label 0xF9, then a 4-byte block.
            out.write(0x21);
            out.write(0xF9);
            out.write(4);
            // Disposal goes in bits 2–4 and the transparency flag in bit 0; disposal 1 with index
            // 3 gives 0x05.
            out.write(disposal << 2 | (transparent >= 0 ? 1 : 0));
            // A delay of 0, followed by the transparent index and the block terminator.
            writeShort(0);
            out.write(transparent >= 0 ? transparent : 0);
            out.write(0);
        }

        void frame(int x, int y, int w, int h, int[] localTable, int... indices) {
            out.write(0x2C);
            writeShort(x);
            writeShort(y);
            writeShort(w);
            writeShort(h);
            // 0x81 flags a local table of four entries, written straight after the descriptor.
            out.write(localTable != null ? 0x81 : 0);
            if (localTable != null) {
                writeTable(localTable);
            }
            // An LZW minimum code size of 2 makes code 4 the clear code and 5 the end code, with
            // 3-bit codes to begin with.
            out.write(2);
            ByteArrayOutputStream codes = new ByteArrayOutputStream();
            int bits = 0, count = 0;
            for (int i = 0; i <= indices.length; i++) {
                // Even positions send a clear code before the index, odd ones the index alone, and
                // the end code follows the last index. At most one table entry is added between
                // clears, so codes stay 3 bits wide.
                int[] next = i == indices.length ? new int[] {5} : i % 2 == 0 ? new int[] {4, indices[i]} : new int[] {indices[i]};
                for (int c : next) {
                    // Codes are packed least significant bit first, as GIF requires.
                    bits |= c << count;
                    count += 3;
                    // Whole bytes are moved out as soon as 8 bits are collected; the rest stays in
                    // bits.
                    while (count >= 8) {
                        codes.write(bits);
                        bits >>= 8;
                        count -= 8;
                    }
                }
            }
            // Leftover bits fill one last byte, padded with zeros; for example 4 indices give 7
            // codes, 21 bits and 3 bytes.
            if (count > 0) {
                codes.write(bits);
            }
            // All codes go into one sub-block, whose length byte can only describe small frames
            // such as these.
            out.write(codes.size());
            out.write(codes.toByteArray(), 0, codes.size());
            // A zero-length sub-block ends the image data.
            out.write(0);
        }

        FrameSet read() {
            out.write(0x3B);
            FrameSet frames = new FrameSet();
            assertEquals(0, frames.read(new ByteArrayInputStream(out.toByteArray())));
            return frames;
        }

        private void writeShort(int v) {
            // GIF stores 16-bit values little-endian.
            out.write(v & 0xFF);
            out.write(v >> 8);
        }

        private void writeTable(int[] colors) {
            for (int c : colors) {
                // write keeps only the low 8 bits, so each colour gives its red, green and blue
                // bytes and its alpha is dropped.
                out.write(c >> 16);
                out.write(c >> 8);
                out.write(c);
            }
        }
    }
}
