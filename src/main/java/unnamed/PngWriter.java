/*
 * Writes an image as an 8-bit palette PNG. write first looks for any pixel with alpha below 128
 * and lets GifEncoder.indexColors build a palette of at most 256 entries. It then deflates one row
 * of indexes per scanline and emits the header, PLTE, an optional tRNS, IDAT and IEND through
 * PngEncoder's chunk writer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Palette PNG writer ("PNG 8b"): at most 256 colours, 8-bit indexes. Pixels with alpha below 128
 * share palette index 0, made transparent by a tRNS chunk.
 */
public final class PngWriter {
    public void write(Image image, OutputStream out) throws IOException {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        boolean keyed = false;
        // Stops at the first pixel below the alpha threshold.
        for (int i = 0; i < pixels.length && !keyed; i++) {
            keyed = pixels[i] >>> 24 < 128;
        }
        final int[] palette = GifEncoder.indexColors(pixels, 256, keyed ? 0x80000000 : 0, 0);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final DeflaterOutputStream zip = new DeflaterOutputStream(data, new DeflaterCore());
        // line[0] is never set, so every row uses filter type 0 (None).
        final byte[] line = new byte[1 + w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The low byte of each pixels entry is taken as that pixel's palette index.
                line[1 + x] = (byte) pixels[y * w + x];
            }
            zip.write(line);
        }
        zip.close();
        final byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        // Colour type 3 is indexed colour; PLTE holds three bytes per palette entry.
        PngEncoder.writeHeader(out, w, h, 8, 3);
        PngEncoder.writeChunk(out, "PLTE", plte);
        if (keyed) {
            // Only entry 0 is listed; the entries after it stay opaque.
            PngEncoder.writeChunk(out, "tRNS", new byte[1]);
        }
        PngEncoder.writeChunk(out, "IDAT", data.toByteArray());
        PngEncoder.writeChunk(out, "IEND", new byte[0]);
    }
}
