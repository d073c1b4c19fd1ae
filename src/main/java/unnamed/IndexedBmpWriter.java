/*
 * Turns the image into palette indexes with GifEncoder.indexColors, using up to 256 opaque colours
 * and no key colour. It then writes the BMP headers, the palette as little-endian 0x00RRGGBB
 * words, and one index byte per pixel. Everything goes to the given stream while the constructor
 * runs; nothing here flushes or closes it.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 8-bit palette BMP writer; the constructor writes the whole file. Layout as in BmpEncoder: file
 * header, 40-byte info header, then the palette and bottom-up rows padded to 4 bytes.
 */
public final class IndexedBmpWriter {
    private final DataOutputStream out;

    public IndexedBmpWriter(Image image, DataOutputStream out) throws IOException {
        this.out = out;
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        final int[] palette = GifEncoder.indexColors(pixels, 256, 0, 0);
        // Each row holds one byte per pixel, rounded up to a multiple of 4; a width of 5 gives 8.
        final int rowBytes = (w + 3) & ~3;
        // 54 covers the 14-byte file header and the 40-byte info header; each palette entry takes
        // 4 bytes.
        final int offset = 54 + palette.length * 4;
        out.write('B');
        out.write('M');
        writeInt(offset + rowBytes * h);
        writeInt(0);
        writeInt(offset);
        writeInt(40);
        writeInt(w);
        writeInt(h);
        writeShort(1);
        writeShort(8);
        writeInt(0);
        writeInt(rowBytes * h);
        writeInt(0);
        writeInt(0);
        // The colour count is the palette length, which can be below 256.
        writeInt(palette.length);
        writeInt(0);
        for (int i = 0; i < palette.length; i++) {
            writeInt(palette[i] & 0xFFFFFF);
        }
        // The pad bytes past w are never written, so they stay 0 for every row.
        final byte[] row = new byte[rowBytes];
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                row[x] = (byte) pixels[y * w + x];
            }
            out.write(row);
        }
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    private void writeInt(int v) throws IOException {
        writeShort(v);
        writeShort(v >>> 16);
    }
}
