package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Animated GIF89a writer: call start, the setters, addFrame for each frame, then finish. Each frame
 * gets its own colour table; the logical screen takes the first frame's size.
 */
public final class GifEncoder {
    private OutputStream out;
    /** Set by GifWriter: a GIF87a header and no extension blocks. */
    boolean gif87;
    private int maxColors = 256;
    private boolean keyed;
    private int transparent;
    /** Frame delay in 1/100 s. */
    private int delay;
    private int repeat = -1;
    private boolean headerDone;

    /** LZW output: bit accumulator and the current data sub-block. */
    private int bitBuf;
    private int bitCount;
    private final byte[] block = new byte[255];
    private int blockLen;

    public void start(OutputStream stream) {
        out = stream;
        headerDone = false;
    }

    /**
     * Quality 1..100 sets the palette size per frame, from 2 colours up to 256; 0 counts as 1.
     */
    public void setQuality(int quality) {
        // quality 1 gives 2 colours, 50 gives 2 + 49 * 254 / 99 = 127, and 100 gives 256. Values
        // below 1 count as 1.
        maxColors = 2 + (Math.max(1, quality) - 1) * 254 / 99;
    }

    /**
     * Pixels of this RGB colour (alpha ignored) are written transparent.
     */
    public void setTransparent(int rgb) {
        keyed = true;
        transparent = rgb & 0xFFFFFF;
    }

    public void setDelay(int ms) {
        // Rounds to the nearest 1/100 s: 44 ms gives 4 and 45 ms gives 5.
        delay = (ms + 5) / 10;
    }

    public void setFrameRate(float fps) {
        // 15 fps gives 100 / 15 + 0.5 = 7.17, so 7.
        delay = (int) (100 / fps + 0.5f);
    }

    /**
     * Number of times the animation plays again, 0 for ever; below 0 (the default) writes no loop
     * block.
     */
    public void setRepeat(int count) {
        repeat = count;
    }

    public void addFrame(Image image) throws IOException {
        final int w = image.getWidth();
        final int h = image.getHeight();
        // The header is written on the first frame, so gif87, setRepeat and the screen size must
        // be settled before it. Every frame is placed at 0,0.
        if (!headerDone) {
            writeString(gif87 ? "GIF87a" : "GIF89a");
            writeShort(w);
            writeShort(h);
            // No global colour table, background index 0, no aspect ratio.
            out.write(0);
            out.write(0);
            out.write(0);
            // The looping block is a GIF89a extension, so a GIF87a file gets none.
            if (repeat >= 0 && !gif87) {
                out.write(0x21);
                out.write(0xFF);
                out.write(11);
                writeString("NETSCAPE2.0");
                out.write(3);
                out.write(1);
                writeShort(repeat);
                out.write(0);
            }
            headerDone = true;
        }
        final int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // indexColors overwrites pixels with palette indexes. The mask 0xFFFFFF makes the key
        // match ignore alpha.
        final int[] palette = indexColors(pixels, maxColors, keyed ? 0xFFFFFF : 0, transparent);
        if (!gif87) {
            // Graphic Control Extension: with a key colour, dispose to background and mark index 0.
            out.write(0x21);
            out.write(0xF9);
            out.write(4);
            // Packed field: disposal 2 (restore to background) in bits 2..4 and the transparency
            // flag in bit 0.
            out.write(keyed ? 2 << 2 | 1 : 0);
            writeShort(delay);
            out.write(0);
            // The transparent index is always 0, the entry indexColors gives the key colour.
            out.write(0);
        }
        // Smallest table of 2^bits entries holding the palette, at least 2. For example, 5 colours
        // need 3 bits, and entries 5..7 are written as 0.
        int bits = 1;
        while (1 << bits < palette.length) {
            bits++;
        }
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        // Local colour table flag plus its size, stored as bits - 1.
        out.write(0x80 | bits - 1);
        for (int i = 0; i < 1 << bits; i++) {
            final int c = i < palette.length ? palette[i] : 0;
            out.write(c >> 16 & 0xFF);
            out.write(c >> 8 & 0xFF);
            out.write(c & 0xFF);
        }
        // GIF needs a minimum code size of at least 2, so 2-colour frames still use 2.
        writeLzw(pixels, Math.max(2, bits));
    }

    /**
     * Writes the trailer and flushes the stream; the stream stays open.
     */
    public void finish() throws IOException {
        out.write(0x3B);
        out.flush();
    }

    /**
     * Replaces each pixel by a palette index and returns the palette (at most maxColors entries,
     * opaque RGB). When keyMask is not 0, pixels with (p & keyMask) == key take index 0, whose entry
     * is key. The rest keep their exact colours when they fit, else the octree quantizer reduces
     * them.
     */
    static int[] indexColors(int[] pixels, int maxColors, int keyMask, int key) {
        // With a key, index 0 is reserved for it and the other colours start at 1.
        final int base = keyMask != 0 ? 1 : 0;
        final int limit = maxColors - base;
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (keyMask == 0 || (pixels[i] & keyMask) != key) {
                n++;
            }
        }
        final int[] rest = new int[n];
        n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (keyMask == 0 || (pixels[i] & keyMask) != key) {
                rest[n++] = pixels[i] & 0xFFFFFF;
            }
        }
        // Exact colours first; stop once there are too many.
        final Hashtable seen = new Hashtable();
        int[] colors = new int[limit];
        // The loop runs one colour past limit, so an overflow is detected and the exact pass stops
        // there.
        for (int i = 0; i < n && seen.size() <= limit; i++) {
            final Integer c = new Integer(rest[i]);
            Integer index = (Integer) seen.get(c);
            if (index == null) {
                // The colour past the limit is counted but not stored, since colors holds only
                // limit entries.
                if (seen.size() < limit) {
                    colors[seen.size()] = rest[i];
                }
                index = new Integer(seen.size());
                seen.put(c, index);
            }
            rest[i] = index.intValue();
        }
        if (seen.size() <= limit) {
            final int[] fit = new int[seen.size()];
            System.arraycopy(colors, 0, fit, 0, fit.length);
            colors = fit;
        } else {
            // rest now mixes indexes and raw colours, so it is refilled from pixels before
            // quantizing.
            for (int i = 0, j = 0; i < pixels.length; i++) {
                if (keyMask == 0 || (pixels[i] & keyMask) != key) {
                    rest[j++] = pixels[i];
                }
            }
            // The last loop reads rest as indexes into colors, so quantize must leave indexes in
            // it.
            colors = new ColorQuantizer().quantize(new int[][] {rest}, limit);
        }
        final int[] palette = new int[base + colors.length];
        // When there is no key, this is overwritten by the first colour.
        palette[0] = key;
        System.arraycopy(colors, 0, palette, base, colors.length);
        for (int i = 0, j = 0; i < pixels.length; i++) {
            pixels[i] = keyMask != 0 && (pixels[i] & keyMask) == key ? 0 : base + rest[j++];
        }
        return palette;
    }

    /**
     * Writes indexes as GIF LZW image data: code size byte, data sub-blocks, terminator.
     */
    private void writeLzw(int[] pixels, int minBits) throws IOException {
        // Clear code is 2^minBits, end code is clear + 1, and new codes start at clear + 2.
        final int clear = 1 << minBits;
        // Open-addressed table: key (prefix code, next index) -> code.
        final int size = 5003;
        final int[] keys = new int[size];
        final short[] codes = new short[size];
        out.write(minBits);
        bitBuf = 0;
        bitCount = 0;
        blockLen = 0;
        int bits = minBits + 1;
        int next = clear + 2;
        clearTable(keys);
        writeCode(clear, bits);
        int prefix = pixels[0];
        for (int i = 1; i < pixels.length; i++) {
            final int c = pixels[i];
            // prefix is under 4096 and c under 256, so the key fits in 20 bits. It is never
            // negative, so it never equals the -1 marker and h stays in range.
            final int key = prefix << 8 | c;
            int h = key % size;
            while (keys[h] != -1 && keys[h] != key) {
                h = (h + 1) % size;
            }
            if (keys[h] == key) {
                prefix = codes[h];
                continue;
            }
            writeCode(prefix, bits);
            prefix = c;
            // With 4096 codes in use the table is full. Emit a clear and restart at minBits + 1.
            if (next < 4096) {
                keys[h] = key;
                codes[h] = (short) next;
                // Widen once the code just added no longer fits; the decoder, one entry behind,
                // widens at the same point in the stream.
                if (next++ == 1 << bits) {
                    bits++;
                }
            } else {
                writeCode(clear, bits);
                clearTable(keys);
                bits = minBits + 1;
                next = clear + 2;
            }
        }
        writeCode(prefix, bits);
        // End-of-information code, then pad the last partial byte.
        writeCode(clear + 1, bits);
        if (bitCount > 0) {
            writeByte(bitBuf);
        }
        if (blockLen > 0) {
            out.write(blockLen);
            out.write(block, 0, blockLen);
        }
        // Zero-length sub-block ends the image data.
        out.write(0);
    }

    private static void clearTable(int[] keys) {
        for (int k = 0; k < keys.length; k++) {
            keys[k] = -1;
        }
    }

    private void writeCode(int code, int bits) throws IOException {
        // Codes are packed least significant bit first. Fewer than 8 bits are pending and codes
        // are at most 12 bits, so the int never overflows.
        bitBuf |= code << bitCount;
        bitCount += bits;
        while (bitCount >= 8) {
            writeByte(bitBuf);
            bitBuf >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLen++] = (byte) b;
        // Data sub-blocks hold at most 255 bytes, each preceded by its length.
        if (blockLen == 255) {
            out.write(255);
            out.write(block, 0, 255);
            blockLen = 0;
        }
    }

    /**
     * GIF numbers are little-endian 16-bit, e.g. 300 gives 0x2C then 0x01.
     */
    private void writeShort(int v) throws IOException {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Only the low byte of each char is written, so strings must be ASCII.
            out.write(s.charAt(i));
        }
    }
}
