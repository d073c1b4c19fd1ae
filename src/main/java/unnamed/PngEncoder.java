/*
 * Turns an LCDUI image into PNG bytes. encode fetches one row at a time, filters it and feeds it
 * to a DeflaterOutputStream that gathers the compressed data in memory. Only after that stream is
 * closed does it write the signature, the header, one IDAT chunk holding all the data, and IEND.
 * writeHeader and writeChunk are package-visible, so PngWriter shares this chunk framing and its
 * CRC table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Truecolour PNG writer: 8 bits per channel, RGBA or RGB, every row with the Sub filter.
 */
public final class PngEncoder {
    /**
     * CRC-32 lookup table. It is built on the first writeChunk call and reused by every later
     * chunk of either writer.
     */
    private static int[] crcTable;

    public void encode(OutputStream out, Image image, boolean alpha) throws IOException {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int bpp = alpha ? 4 : 3;
        final int[] row = new int[w];
        final byte[] line = new byte[1 + w * bpp];
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final DeflaterOutputStream zip = new DeflaterOutputStream(data, new DeflaterCore());
        line[0] = 1;
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0, i = 1; x < w; x++) {
                final int p = row[x];
                line[i++] = (byte) (p >> 16);
                line[i++] = (byte) (p >> 8);
                line[i++] = (byte) p;
                if (alpha) {
                    // getRGB yields ARGB but PNG wants R, G, B, A, so alpha is stored last.
                    line[i++] = (byte) (p >>> 24);
                }
            }
            // Sub filter: each byte minus the same channel of the pixel to its left.
            for (int i = line.length - 1; i > bpp; i--) {
                // Runs right to left, so each byte subtracts a neighbour that is still unfiltered;
                // the first pixel's bytes (1..bpp) stay raw. For width 2 without alpha: line[6] -=
                // line[3], line[5] -= line[2], line[4] -= line[1].
                line[i] -= line[i - bpp];
            }
            zip.write(line);
        }
        zip.close();
        // Colour type 6 is truecolour with alpha and 2 is truecolour. IHDR bytes 10 to 12 stay 0,
        // meaning deflate, standard filtering and no interlace.
        writeHeader(out, w, h, 8, alpha ? 6 : 2);
        writeChunk(out, "IDAT", data.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
    }

    /**
     * Writes the PNG signature and the IHDR chunk.
     */
    static void writeHeader(OutputStream out, int w, int h, int bitDepth, int colorType) throws IOException {
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        final byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = (byte) bitDepth;
        ihdr[9] = (byte) colorType;
        writeChunk(out, "IHDR", ihdr);
    }

    /**
     * Writes length, type, data and the CRC-32 of type and data.
     */
    static void writeChunk(OutputStream out, String type, byte[] data) throws IOException {
        if (crcTable == null) {
            final int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        final byte[] head = new byte[8];
        putInt(head, 0, data.length);
        // The CRC starts at all ones, covers the four type bytes and the data but not the length,
        // and is inverted when written. Only the first four characters of type are used.
        int crc = -1;
        for (int i = 4; i < 8; i++) {
            head[i] = (byte) type.charAt(i - 4);
            crc = crcTable[(crc ^ head[i]) & 0xFF] ^ crc >>> 8;
        }
        for (int i = 0; i < data.length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
        final byte[] tail = new byte[4];
        putInt(tail, 0, ~crc);
        out.write(head);
        out.write(data);
        out.write(tail);
    }

    /**
     * Big-endian, as PNG lengths, sizes and CRCs require.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
