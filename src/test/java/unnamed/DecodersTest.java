package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Opens files of the non-native formats from the memory card the way the file browser does. */
public class DecodersTest {
    private static final int[] ARGB = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080};

    @BeforeClass
    public static void boot() {
        TestMidlet.start();
    }

    /** 24-bit rows are read as they are; 8-bit indices are looked up in the palette. */
    @Test
    public void bmp24And8() throws Exception {
        BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, 3, 2, ARGB, 0, 3);
        // A TYPE_INT_RGB image is written as a 24-bit BMP.
        assertArrayEquals(ARGB, pixels(open("dec24.bmp", bmp(rgb)), 3, 2));
        byte[] r = new byte[256];
        byte[] g = new byte[256];
        byte[] b = new byte[256];
        for (int i = 0; i < ARGB.length; i++) {
            r[i] = (byte) (ARGB[i] >> 16);
            g[i] = (byte) (ARGB[i] >> 8);
            b[i] = (byte) ARGB[i];
        }
        BufferedImage indexed = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 256, r, g, b));
        indexed.setRGB(0, 0, 3, 2, ARGB, 0, 3);
        assertArrayEquals(ARGB, pixels(open("dec8.bmp", bmp(indexed)), 3, 2));
    }

    /** 16-bit (5 bits a colour) and 32-bit rows take 2 and 4 bytes a pixel. */
    @Test
    public void bmp16And32() throws Exception {
        BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_USHORT_555_RGB);
        rgb.setRGB(0, 0, 3, 2, ARGB, 0, 3);
        int[] argb = ARGB.clone();
        // Grey 0x80 keeps 5 bits, 16, and comes back as 16 << 3 | 16 >> 2 = 0x84; 0x00 and 0xFF
        // come back exactly.
        argb[5] = 0xFF848484;
        assertArrayEquals(argb, pixels(open("dec16.bmp", bmp(rgb)), 3, 2));
        ByteBuffer b = ByteBuffer.allocate(66).order(ByteOrder.LITTLE_ENDIAN);
        // A 14-byte file header and a 40-byte info header: 66 bytes, pixels at 54, 3 x 1, 32 bits,
        // uncompressed, 12 bytes of pixels.
        b.put("BM".getBytes()).putInt(66).putInt(0).putInt(54).putInt(40).putInt(3).putInt(1);
        b.putShort((short) 1).putShort((short) 32).putInt(0).putInt(12).putLong(0).putLong(0);
        // Pixels are little-endian, so 0xFF0000 is stored as blue, green, red, unused: 00 00 FF
        // 00.
        b.putInt(0xFF0000).putInt(0x00FF00).putInt(0x0000FF);
        assertArrayEquals(Arrays.copyOf(ARGB, 3), pixels(open("dec32.bmp", b.array()), 3, 1));
    }

    /** P1 with and without spaces between the bits; P2/P3 samples scaled by maxval. */
    @Test
    public void pnmAscii() throws Exception {
        // 1 is black; the second row has no spaces between its bits.
        assertArrayEquals(new int[] {0xFF000000, -1, 0xFF000000, -1, 0xFF000000, -1},
                pixels(open("deca.pbm", "P1\n3 2\n1 0 1\n010\n".getBytes()), 3, 2));
        assertArrayEquals(new int[] {0xFF000000, -1}, pixels(open("deca.pgm", "P2 2 1 4\n0 4\n".getBytes()), 2, 1));
        // Samples scale by 255 / maxval: 4 gives 0xFF and 2 gives 0x80.
        assertArrayEquals(new int[] {0xFFFF0080}, pixels(open("deca.ppm", "P3 1 1 4\n4 0 2\n".getBytes()), 1, 1));
    }

    /** P4 rows start on a new byte when the width is not a multiple of 8. */
    @Test
    public void pnmBinary() throws Exception {
        // 0xA0 holds row 101 and 0x40 row 010; the 5 unused bits of each byte are skipped.
        assertArrayEquals(new int[] {0xFF000000, -1, 0xFF000000, -1, 0xFF000000, -1},
                pixels(open("decb.pbm", concat("P4 3 2\n", new byte[] {(byte) 0xA0, 0x40})), 3, 2));
        assertArrayEquals(new int[] {0xFF000000, 0xFF7F7F7F},
                pixels(open("decb.pgm", concat("P5 2 1 255\n", new byte[] {0, 0x7F})), 2, 1));
        // maxval above 255: two bytes a sample
        assertArrayEquals(new int[] {0xFF1280FF},
                pixels(open("decw.ppm", concat("P6 1 1 65535\n", new byte[] {0x12, 0x34, -128, 0, -1, -1})), 1, 1));
        // a whole URL and no name, as the content handler passes it
        write("decb.ppm", concat("P6 1 1 255\n", new byte[] {1, 2, 3}));
        // A URL that holds the file name, with an empty name string.
        assertArrayEquals(new int[] {0xFF010203}, pixels(FileUtils.loadImage("file:///c/decb.ppm", ""), 1, 1));
    }

    /**
     * One RGBA layer, stored with a negative layer count (the first alpha channel is the merged
     * transparency) and RLE rows that start with the -128 no-op.
     */
    @Test
    public void psdLayer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("8BPS");
        out.writeShort(1);
        out.write(new byte[6]);
        out.writeShort(4);
        out.writeInt(1);
        out.writeInt(2);
        out.writeShort(8);
        out.writeShort(3);
        out.writeInt(0);
        out.writeInt(0);
        // 100 bytes follow: the 4-byte layer info length, 92 bytes of layer record and channel
        // data, and the 4-byte global mask length.
        out.writeInt(100);
        out.writeInt(96);
        out.writeShort(-1);
        // Layer rectangle top, left, bottom, right: 1 row by 2 columns.
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(2);
        out.writeShort(4);
        // Channel -1 is transparency and 0..2 are red, green and blue. Each takes 8 bytes:
        // compression, one row length and 4 RLE bytes.
        for (int id = -1; id < 3; id++) {
            out.writeShort(id);
            out.writeInt(8);
        }
        out.writeBytes("8BIMnorm");
        // Opacity 255 in the top byte; clipping, flags and filler are 0.
        out.writeInt(0xFF000000);
        out.writeInt(0);
        int[][] channels = {{255, 255}, {255, 0}, {0, 255}, {0, 0}};
        for (int i = 0; i < channels.length; i++) {
            out.writeShort(1);
            out.writeShort(4);
            // -128 is skipped; 1 copies the next two bytes.
            out.write(new byte[] {-128, 1, (byte) channels[i][0], (byte) channels[i][1]});
        }
        out.writeInt(0);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00}, pixels(open("dec.psd", bytes.toByteArray()), 2, 1));
    }

    /**
     * One decoder: an empty layer (a group marker) under a layer with an empty layer mask, then a
     * flat RLE file with a fifth channel; a flat file whose layer and mask section holds no layers.
     */
    @Test
    public void psdGroupAndFlat() throws Exception {
        int[] redGreen = {0xFFFF0000, 0xFF00FF00};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = psd(bytes, 3, 140);
        // Layer info length: 2 for the count, 52 and 58 for the records, and 8 and 12 for channel
        // data.
        out.writeInt(132);
        out.writeShort(2);
        // A 0 x 0 layer with three 2-byte channels, then a 1 x 2 layer with a 2-byte mask channel
        // -2 and three 4-byte colour channels.
        layerRecord(out, 0, 0, 0, 2, 1, 2, 2, 2);
        layerRecord(out, 1, 2, -2, 2, 0, 4, 1, 4, 2, 4);
        // Raw compression words only: three for the empty layer, one for the mask.
        out.write(new byte[8]);
        // Raw red FF 00, green 00 FF, blue 00 00.
        out.write(new byte[] {0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0});
        out.writeInt(0);
        PsdImageDecoder decoder = new PsdImageDecoder();
        assertEquals(0, decoder.decode(new ByteArrayInputStream(bytes.toByteArray())));
        // The empty layer still yields an image, 2 wide.
        assertEquals(2, decoder.getImage(0).getWidth());
        assertArrayEquals(redGreen, pixels(decoder.getImage(1), 2, 1));
        bytes.reset();
        out = psd(bytes, 5, 0);
        // RLE, with a 3-byte row per channel.
        out.writeShort(1);
        for (int i = 0; i < 5; i++) {
            out.writeShort(3);
        }
        // Each row is 1 followed by two copied bytes; the fourth and fifth channels come after
        // red, green and blue.
        out.write(new byte[] {1, -1, 0, 1, 0, -1, 1, 0, 0, 1, -1, -1, 1, 7, 7});
        // The same decoder reads a second file.
        assertEquals(0, decoder.decode(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(redGreen, pixels(decoder.getImage(0), 2, 1));
        bytes.reset();
        out = psd(bytes, 3, 8);
        // Zero layer info length and zero global mask length fill the 8-byte section.
        out.writeLong(0);
        out.writeShort(0);
        // Raw planes: red FF 00, green 00 FF, blue 00 00.
        out.write(new byte[] {-1, 0, 0, -1, 0, 0});
        assertArrayEquals(redGreen, pixels(open("decs.psd", bytes.toByteArray()), 2, 1));
    }

    /**
     * An APP0 whose density (225) holds the APP1 marker's second byte comes before the Exif APP1,
     * little-endian ("II") and big-endian ("MM"); then a stream that gives 100 bytes a read.
     */
    @Test
    public void exifThumbnail() throws Exception {
        BufferedImage thumb = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int[] blue = new int[64];
        Arrays.fill(blue, 0x2040C0);
        thumb.setRGB(0, 0, 8, 8, blue, 0, 8);
        byte[] t = jpeg(thumb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int motorola = 0; motorola < 2; motorola++) {
            bytes.reset();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] {-1, (byte) 0xD8, -1, (byte) 0xE0, 0, 16});
            out.writeBytes("JFIF\0");
            // Version 1.1, units 1, both densities 0x00E1 (225), no JFIF thumbnail, then the APP1
            // marker FF E1.
            out.write(new byte[] {1, 1, 1, 0, (byte) 0xE1, 0, (byte) 0xE1, 0, 0, -1, (byte) 0xE1});
            // The APP1 length counts itself, the 6-byte Exif id, 44 TIFF bytes and the thumbnail.
            out.writeShort(2 + 6 + 44 + t.length);
            out.writeBytes(motorola == 1 ? "Exif\0\0MM\0*" : "Exif\0\0II*\0");
            // {size, value}: IFD0 at 8 with no tags, IFD1 at 14 with the thumbnail's offset and length
            int[][] fields = {{4, 8}, {2, 0}, {4, 14}, {2, 2}, {2, 0x201}, {2, 4}, {4, 1}, {4, 44},
                    {2, 0x202}, {2, 4}, {4, 1}, {4, t.length}, {4, 0}};
            for (int i = 0; i < fields.length; i++) {
                for (int k = 0; k < fields[i][0]; k++) {
                    // Intel order writes the low byte first, Motorola the high byte.
                    out.write(fields[i][1] >> 8 * (motorola == 1 ? fields[i][0] - 1 - k : k));
                }
            }
            out.write(t);
            byte[] main = jpeg(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));
            // The main image without its own start marker, since the file already opened with one.
            out.write(main, 2, main.length - 2);
            write("dec.jpg", bytes.toByteArray());
            Image image = FileUtils.loadDecodedImage("/c/", "dec.jpg");
            // Width 8 shows the thumbnail was read, not the 16 x 16 main image.
            assertEquals(8, image.getWidth());
            int p = pixels(image, 1, 1)[0];
            // JPEG is lossy, so the channels need only lie within 12 in total of 0x2040C0.
            assertTrue(Math.abs((p >> 16 & 0xFF) - 0x20) + Math.abs((p >> 8 & 0xFF) - 0x40) + Math.abs((p & 0xFF) - 0xC0) < 12);
        }
        // bytes still holds the big-endian file.
        assertEquals(8, new ExifThumbnailDecoder().readImage(trickle(bytes.toByteArray())).getWidth());
    }

    /**
     * Eight-byte values from a stream that gives 100 bytes a read, a search whose first byte is
     * the last one, a character read back from the start.
     */
    @Test
    public void preloadedInput() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[200]);
        out.writeLong(0x0102030405060708L);
        out.writeDouble(-1.5);
        out.writeBytes("ab");
        PreloadedDataInput in = new PreloadedDataInput(trickle(bytes.toByteArray()));
        // The long and the double lie past two 100-byte reads.
        in.setPosition(200);
        assertEquals(0x0102030405060708L, in.readLong());
        assertEquals(-1.5, in.readDouble(), 0);
        // Only the last byte is 'b', and no 'c' follows it.
        assertFalse(in.seekBytes("bc".getBytes()));
        in = new PreloadedDataInput(new ByteArrayInputStream("a".getBytes()));
        in.read();
        assertEquals('a', in.readUtf8CharReverse());
        // Reading the character backwards moves the position back to 0.
        assertEquals(0, in.getPosition());
    }

    /** "keep" draws on a copy of the document, whose pixel-backed snapshot is immutable. */
    @Test
    public void scriptKeep() throws Exception {
        ImageEntry document = AppState.canvas;
        // Restored in finally so later tests see the original document.
        AppState.canvas = new ImageEntry(2, 1, true);
        AppState.canvas.pixels[0] = 0xFFFF0000;
        AppState.canvas.pixels[1] = 0xFF00FF00;
        try {
            Image image = new ScriptImage(new ByteArrayInputStream("keep".getBytes())).getImage();
            assertArrayEquals(AppState.canvas.pixels, pixels(image, 2, 1));
        } finally {
            AppState.canvas = document;
        }
    }

    private static byte[] jpeg(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] bmp(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "bmp", out);
        return out.toByteArray();
    }

    /** Gives at most 100 bytes a read, as a slow stream may. */
    private static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
    }

    /** A 2x1 RGB file's header with this many channels, and the layer and mask section's length. */
    private static DataOutputStream psd(ByteArrayOutputStream bytes, int channels, int section) throws Exception {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("8BPS");
        out.writeShort(1);
        out.write(new byte[6]);
        out.writeShort(channels);
        out.writeInt(1);
        out.writeInt(2);
        out.writeShort(8);
        out.writeShort(3);
        out.writeLong(0);
        out.writeInt(section);
        return out;
    }

    /** A layer record from (0, 0) to (bottom, right); channels holds id, length, id, length... */
    private static void layerRecord(DataOutputStream out, int bottom, int right, int... channels) throws Exception {
        out.writeLong(0);
        out.writeInt(bottom);
        out.writeInt(right);
        out.writeShort(channels.length / 2);
        for (int i = 0; i < channels.length; i += 2) {
            out.writeShort(channels[i]);
            out.writeInt(channels[i + 1]);
        }
        out.writeBytes("8BIMnorm");
        out.writeInt(0xFF000000);
        out.writeInt(0);
    }

    private static byte[] concat(String header, byte[] data) {
        byte[] all = new byte[header.length() + data.length];
        // Headers are ASCII, so header.length() is also their byte count.
        System.arraycopy(header.getBytes(), 0, all, 0, header.length());
        System.arraycopy(data, 0, all, header.length(), data.length);
        return all;
    }

    private static void write(String name, byte[] data) throws Exception {
        // The c/ folder under TestMidlet.card() matches the /c/ paths passed to FileUtils.
        File file = new File(TestMidlet.card(), "c/" + name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        file.deleteOnExit();
    }

    private static Image open(String name, byte[] data) throws Exception {
        write(name, data);
        return FileUtils.loadImage("/c/", name);
    }

    private static int[] pixels(Image image, int width, int height) {
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        return argb;
    }
}
