/*
 * The constructor scales two quantisation tables by quality. encode then writes the SOI, APP0,
 * DQT, SOF0, DHT and SOS headers and walks the image in 8x8 blocks, one strip of up to 8 rows at a
 * time. Each block is converted to Y, Cb and Cr, transformed and quantised by writeBlock, and
 * Huffman-coded with canonical codes that huffCodes builds from the count and symbol tables. All
 * entropy-coded data passes through writeBits. DC values are coded as differences from the
 * previous block of the same component. encode resets the bit state, so one encoder can write
 * several images.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JFIF writer: YCbCr 4:4:4, the standard quantisation tables scaled by quality (1..100;
 * 0 counts as 1), the standard Huffman tables. Alpha is dropped. Reads the image 8 rows at a time.
 */
public final class JpegEncoder {
    /** Natural (row-major) index of each zigzag position. */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
    /**
     * Standard luminance quantisation table in row-major order.
     */
    private static final int[] LUMA_Q = {
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
    /**
     * Top-left 4x4 of the chroma table; the constructor uses 99 for every other entry.
     */
    private static final int[] CHROMA_Q_TOP = {17, 18, 24, 47, 18, 21, 26, 66, 24, 26, 56, 99, 47, 66, 99, 99};
    /** Code counts per length 1..16 (JPEG Annex K.3). */
    private static final int[] DC_LUMA_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_CHROMA_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    /**
     * Each AC count list adds up to 162, the number of symbols acSymbols returns.
     */
    private static final int[] AC_LUMA_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7D};
    private static final int[] AC_CHROMA_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    /**
     * The AC symbol lists of Annex K.3 start with these; all remaining run/size symbols follow in
     * increasing order.
     */
    private static final int[] AC_LUMA_HEAD = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xA1, 0x08, 0x23, 0x42, 0xB1, 0xC1, 0x15, 0x52, 0xD1, 0xF0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0A, 0x16};
    private static final int[] AC_CHROMA_HEAD = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xA1, 0xB1, 0xC1, 0x09, 0x23, 0x33, 0x52, 0xF0,
        0x15, 0x62, 0x72, 0xD1, 0x0A, 0x16, 0x24, 0x34, 0xE1, 0x25, 0xF1};
    /** cos((2x+1)u pi/16) times C(u)/2, as COS[u * 8 + x]. */
    private static final double[] COS = new double[64];

    static {
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                // With these values, writeBlock's two nested sums give the 2-D DCT with the usual
                // C(u)C(v)/4 scaling.
                COS[u * 8 + x] = (u == 0 ? Math.sqrt(0.5) : 1) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    private final int[][] quant = new int[2][64];
    private OutputStream out;
    private int bitBuf;
    private int bitCount;

    public JpegEncoder(int quality) {
        // Percentage applied to the base tables: quality 50 gives 100 (tables unchanged), 25 gives
        // 200, 10 gives 500, 90 gives 20. Quality 100 gives 0, which the clamp below turns into
        // divisors of 1.
        final int scale = quality < 50 ? 5000 / Math.max(1, quality) : 200 - quality * 2;
        for (int i = 0; i < 64; i++) {
            // Only rows 0..3, columns 0..3 come from CHROMA_Q_TOP; i = 10 (row 1, column 2) gives
            // index 6, which is 26.
            final int chroma = i < 32 && (i & 7) < 4 ? CHROMA_Q_TOP[(i >> 3) * 4 + (i & 7)] : 99;
            // Kept to 1..255 so each value fits the 8-bit DQT entries and is never a zero divisor.
            quant[0][i] = Math.min(255, Math.max(1, (LUMA_Q[i] * scale + 50) / 100));
            quant[1][i] = Math.min(255, Math.max(1, (chroma * scale + 50) / 100));
        }
    }

    public void encode(Image image, OutputStream stream) throws IOException {
        out = stream;
        bitBuf = 0;
        bitCount = 0;
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] acLumaVals = acSymbols(AC_LUMA_HEAD);
        final int[] acChromaVals = acSymbols(AC_CHROMA_HEAD);
        final int[] dcVals = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // Huffman code per symbol: code << 8 | length, for DC luma, AC luma, DC chroma, AC chroma.
        final int[][] codes = {
            huffCodes(DC_LUMA_BITS, dcVals), huffCodes(AC_LUMA_BITS, acLumaVals),
            huffCodes(DC_CHROMA_BITS, dcVals), huffCodes(AC_CHROMA_BITS, acChromaVals)};

        // SOI, then a 16-byte APP0 JFIF segment: version 1.1, no density units, 1:1 density, no
        // thumbnail.
        writeBytes(new int[] {0xFF, 0xD8, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
        // Length 132 = 2 + 2 × (1 + 64). Each table is a precision/id byte followed by 64 values
        // in zigzag order.
        writeBytes(new int[] {0xFF, 0xDB, 0, 132});
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int k = 0; k < 64; k++) {
                out.write(quant[t][ZIGZAG[k]]);
            }
        }
        // SOF0: 8-bit samples, 16-bit height and width, three components, each sampled 1x1. Y uses
        // quantisation table 0; Cb and Cr use table 1.
        writeBytes(new int[] {0xFF, 0xC0, 0, 17, 8, h >> 8, h & 0xFF, w >> 8, w & 0xFF, 3,
            1, 0x11, 0, 2, 0x11, 1, 3, 0x11, 1});
        // Length 0x1A2 = 418 = 2 + 4 × 17 + (12 + 162 + 12 + 162).
        writeBytes(new int[] {0xFF, 0xC4, 0x01, 0xA2});
        writeTable(0x00, DC_LUMA_BITS, dcVals);
        writeTable(0x10, AC_LUMA_BITS, acLumaVals);
        writeTable(0x01, DC_CHROMA_BITS, dcVals);
        writeTable(0x11, AC_CHROMA_BITS, acChromaVals);
        // SOS: Y uses DC/AC tables 0/0, and Cb and Cr use 1/1. Coefficients 0..63 come in one
        // scan, with no successive approximation.
        writeBytes(new int[] {0xFF, 0xDA, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0});

        // Holds one strip: w pixels by up to 8 rows.
        final int[] rgb = new int[w * 8];
        final double[][] blocks = new double[3][64];
        final int[] lastDc = new int[3];
        for (int y0 = 0; y0 < h; y0 += 8) {
            final int rows = Math.min(8, h - y0);
            image.getRGB(rgb, 0, w, 0, y0, w, rows);
            for (int x0 = 0; x0 < w; x0 += 8) {
                for (int i = 0; i < 64; i++) {
                    // Edge blocks repeat the last column and row.
                    final int p = rgb[Math.min(i >> 3, rows - 1) * w + Math.min(x0 + (i & 7), w - 1)];
                    final int r = p >> 16 & 0xFF;
                    final int g = p >> 8 & 0xFF;
                    final int b = p & 0xFF;
                    // Y is shifted by -128. Cb and Cr leave out the usual +128, so they are
                    // already centred on zero.
                    blocks[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                    blocks[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                    blocks[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                }
                for (int c = 0; c < 3; c++) {
                    final int t = c == 0 ? 0 : 1;
                    // The returned DC becomes this component's predictor for its next block; all
                    // three start at 0.
                    lastDc[c] = writeBlock(blocks[c], quant[t], lastDc[c], codes[t * 2], codes[t * 2 + 1]);
                }
            }
        }
        // Pad the last byte with 1 bits, then EOI.
        writeBits(0x7F, 7);
        writeBytes(new int[] {0xFF, 0xD9});
        out.flush();
    }

    /**
     * Transforms, quantises and Huffman-codes one block; returns its DC value.
     */
    private int writeBlock(double[] block, int[] q, int lastDc, int[] dcCodes, int[] acCodes) throws IOException {
        // Coefficients are stored row-major as u * 8 + v, with u the vertical and v the horizontal
        // frequency.
        final int[] coef = new int[64];
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                double sum = 0;
                for (int y = 0; y < 8; y++) {
                    double row = 0;
                    for (int x = 0; x < 8; x++) {
                        row += COS[v * 8 + x] * block[y * 8 + x];
                    }
                    sum += COS[u * 8 + y] * row;
                }
                final double d = sum / q[u * 8 + v];
                // Rounds half away from zero: -2.5 gives -3, 2.5 gives 3.
                coef[u * 8 + v] = (int) (d < 0 ? d - 0.5 : d + 0.5);
            }
        }
        writeValue(dcCodes, 0, coef[0] - lastDc);
        int run = 0;
        for (int k = 1; k < 64; k++) {
            final int c = coef[ZIGZAG[k]];
            if (c == 0) {
                run++;
                continue;
            }
            // Runs longer than 15 send one ZRL symbol (0xF0) per 16 zeros; a run of 20 gives one
            // ZRL, then the value with run 4.
            while (run > 15) {
                writeCode(acCodes[0xF0]);
                run -= 16;
            }
            writeValue(acCodes, run, c);
            run = 0;
        }
        // Trailing zeros become one EOB symbol (0x00). If coefficient 63 is non-zero, no EOB is
        // written.
        if (run > 0) {
            writeCode(acCodes[0x00]);
        }
        return coef[0];
    }

    /**
     * Writes symbol (run << 4 | size) then the size low bits of value (negative values as
     * value - 1).
     */
    private void writeValue(int[] codes, int run, int value) throws IOException {
        int size = 0;
        // size is the bit length of |value|: 5 gives 3. A zero value gives size 0, so only the
        // symbol is written.
        for (int a = value < 0 ? -value : value; a != 0; a >>= 1) {
            size++;
        }
        writeCode(codes[run << 4 | size]);
        if (size > 0) {
            // For -5, (-5 - 1) & 7 = 2, written as 010; a leading 0 bit marks a negative value.
            writeBits((value < 0 ? value - 1 : value) & ((1 << size) - 1), size);
        }
    }

    private void writeCode(int code) throws IOException {
        // The entry packs the code above its length, as huffCodes builds it.
        writeBits(code >>> 8, code & 0xFF);
    }

    /**
     * Most significant bit first; a 0xFF byte in the data is followed by 0x00.
     */
    private void writeBits(int bits, int count) throws IOException {
        bitBuf = bitBuf << count | bits;
        bitCount += count;
        while (bitCount >= 8) {
            // The next output byte is the top 8 of the pending bits; fewer than 8 stay behind.
            final int b = bitBuf >> (bitCount - 8) & 0xFF;
            out.write(b);
            if (b == 0xFF) {
                out.write(0);
            }
            bitCount -= 8;
        }
        // Keeps only the unwritten bits, so bitBuf never holds more than 7 bits plus one new
        // field.
        bitBuf &= (1 << bitCount) - 1;
    }

    private void writeBytes(int[] bytes) throws IOException {
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
        }
    }

    /**
     * id holds the class in the high nibble (0 DC, 1 AC) and the table number in the low nibble,
     * followed by the 16 counts and then the symbols.
     */
    private void writeTable(int id, int[] bits, int[] vals) throws IOException {
        out.write(id);
        for (int i = 0; i < 16; i++) {
            out.write(bits[i]);
        }
        for (int i = 0; i < vals.length; i++) {
            out.write(vals[i]);
        }
    }

    /**
     * Completes an AC symbol list: head, then every other symbol (0x00, 0xF0 and run/size with
     * size 1..10) in increasing order.
     */
    private static int[] acSymbols(int[] head) {
        // 162 = EOB + ZRL + 16 runs × 10 sizes.
        final int[] vals = new int[162];
        System.arraycopy(head, 0, vals, 0, head.length);
        int n = head.length;
        for (int s = 0; s < 256; s++) {
            // Skips symbols of size 0 other than EOB and ZRL, and all sizes above 10.
            if ((s & 15) == 0 ? s != 0 && s != 0xF0 : (s & 15) > 10) {
                continue;
            }
            boolean listed = false;
            for (int i = 0; i < head.length; i++) {
                listed |= head[i] == s;
            }
            if (!listed) {
                vals[n++] = s;
            }
        }
        return vals;
    }

    /**
     * Canonical Huffman codes from code counts per length, indexed by symbol.
     */
    private static int[] huffCodes(int[] bits, int[] vals) {
        // Indexed by symbol value; symbols not in vals keep 0.
        final int[] codes = new int[256];
        int code = 0;
        int k = 0;
        for (int len = 1; len <= 16; len++) {
            for (int i = 0; i < bits[len - 1]; i++) {
                // Codes of one length are consecutive, and the next length starts from the next
                // code doubled. For DC luma, symbol 0 gets 00, symbols 1..5 get 010..110, and
                // symbol 6 gets 1110.
                codes[vals[k++]] = code++ << 8 | len;
            }
            code <<= 1;
        }
        return codes;
    }
}
