package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads every frame of a GIF (87a or 89a, still or animated).
 *
 * Each frame is kept as a full-size Image of the logical screen, showing the picture as it
 * looks once that frame is drawn over the ones before it. Before the next frame is drawn, the
 * frame's disposal method is applied: 0 and 1 keep it, 2 clears its area to transparent (as web
 * browsers do), 3 puts back what was under it. A frame's transparent colour leaves the pixels
 * below it unchanged. Frames use their local colour table, else the global one.
 */
public class FrameSet {
    /** First row and row step of the four passes of an interlaced frame. */
    private static final int[] PASS_START = {0, 4, 2, 1};
    /**
     * With h = 10, the passes give rows 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9.
     */
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    private Vector frames = new Vector();
    /**
     * Runs parallel to frames and doubles in addFrame when full.
     */
    private int[] delays = new int[16];

    /** The file's bytes and the read position while read() runs. */
    private byte[] data;
    private int pos;

    /**
     * Decodes the GIF in the stream, which is read to its end but not closed. Gives 0 when the
     * whole file was read, 1 when it is not a GIF or is damaged; the frames decoded before the
     * damage are kept.
     */
    public int read(InputStream in) {
        frames.removeAllElements();
        try {
            data = readAll(in);
            pos = 0;
            // 13 bytes are the 6-byte signature plus the 7-byte screen descriptor. Only the
            // letters "GIF" are checked, not the version.
            if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
                return 1;
            }
            // Skip the signature and its 3 version bytes.
            pos = 6;
            int width = readShort();
            int height = readShort();
            int packed = readByte();
            pos += 2; // background colour index and aspect ratio are not used
            // Without a global table, every index maps to 0, which is transparent black.
            int[] globalTable = (packed & 0x80) != 0 ? readColorTable(packed) : new int[256];
            int[] canvas = new int[width * height];
            int[] saved = null;
            // graphic control of the next frame
            int disposal = 0;
            int delay = 0;
            int transparent = -1;
            // disposal and area of the last frame
            int lastDisposal = 0;
            int lastX = 0, lastY = 0, lastW = 0, lastH = 0;
            while (true) {
                int block = readByte();
                if (block == 0x2C) {
                    int x = readShort();
                    int y = readShort();
                    int w = readShort();
                    int h = readShort();
                    packed = readByte();
                    int[] table = (packed & 0x80) != 0 ? readColorTable(packed) : globalTable;
                    byte[] indices = decodeLzw(w * h);
                    // The previous frame's disposal is applied just before this frame is drawn.
                    if (lastDisposal == 2) {
                        fill(canvas, width, height, lastX, lastY, lastW, lastH);
                    } else if (lastDisposal == 3) {
                        System.arraycopy(saved, 0, canvas, 0, canvas.length);
                    }
                    // Copy the canvas before drawing, so the frame after this one can restore it.
                    if (disposal == 3) {
                        saved = new int[canvas.length];
                        System.arraycopy(canvas, 0, saved, 0, canvas.length);
                    }
                    draw(canvas, width, height, x, y, w, h, indices, table, transparent,
                            (packed & 0x40) != 0);
                    addFrame(Image.createRGBImage(canvas, width, height, true), delay);
                    lastDisposal = disposal;
                    lastX = x;
                    lastY = y;
                    lastW = w;
                    lastH = h;
                    // A graphic control block applies to the next image only.
                    disposal = 0;
                    delay = 0;
                    transparent = -1;
                } else if (block == 0x21) {
                    if (readByte() == 0xF9) {
                        pos++; // block size, always 4
                        packed = readByte();
                        disposal = (packed >> 2) & 7;
                        // The delay is in hundredths of a second, so 5 gives 50 ms.
                        delay = readShort() * 10;
                        int index = readByte();
                        // The transparent index counts only when bit 0 of the flags is set.
                        transparent = (packed & 1) != 0 ? index : -1;
                    }
                    // This skips the rest of the extension: the graphic control terminator, or the
                    // whole body of any other extension.
                    skipBlocks();
                } else {
                    // 0x3B is the trailer; any other byte counts as damage.
                    return block == 0x3B ? 0 : 1;
                }
            }
        } catch (Exception e) {
            // the data ended early or a frame does not fit in memory
            return 1;
        } finally {
            // The file's bytes are released on every exit, including errors.
            data = null;
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** Frame i, the size of the logical screen. */
    public Image getFrame(int i) {
        return (Image) frames.elementAt(i);
    }

    /** How long frame i is shown, in milliseconds (0 when the file does not say). */
    public int getDelay(int i) {
        return delays[i];
    }

    private void addFrame(Image image, int delay) {
        int n = frames.size();
        if (n == delays.length) {
            int[] grown = new int[n * 2];
            System.arraycopy(delays, 0, grown, 0, n);
            delays = grown;
        }
        delays[n] = delay;
        frames.addElement(image);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end; a return of 0 also stops the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    /** A little-endian 16-bit value. */
    private int readShort() {
        int low = readByte();
        // Bytes 0x40 0x01 give 0x0140 = 320.
        return low | (readByte() << 8);
    }

    /**
     * The colour table whose size the low 3 bits of packed give, as opaque ARGB. It always has
     * 256 entries, so an index past the table's end gives transparent black.
     */
    private int[] readColorTable(int packed) {
        int[] table = new int[256];
        // Low bits 7 give 256 entries; low bits 0 give 2.
        int size = 2 << (packed & 7);
        for (int i = 0; i < size; i++) {
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) != 0) {
            pos += size;
        }
    }

    /** The data sub-blocks that follow, joined. */
    private byte[] readBlocks() {
        int total = 0;
        int p = pos;
        int size;
        // The first pass only sizes the buffer; the second copies the data and moves pos.
        while ((size = data[p] & 0xFF) != 0) {
            total += size;
            p += size + 1;
        }
        byte[] joined = new byte[total];
        total = 0;
        while ((size = readByte()) != 0) {
            System.arraycopy(data, pos, joined, total, size);
            total += size;
            pos += size;
        }
        return joined;
    }

    /**
     * Decodes a frame's LZW data into count colour indices. Codes are read low bit first; the
     * code width grows with the table up to 12 bits. Pixels missing from short data stay 0.
     */
    private byte[] decodeLzw(int count) {
        int minSize = readByte();
        byte[] code = readBlocks();
        byte[] out = new byte[count];
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // One more than the table size, for the pixel pushed when a code is used in the same step
        // that defines it.
        byte[] stack = new byte[4097];
        int clear = 1 << minSize;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        // With minSize 8: clear is 256, end is 257, the first new code is 258, and codes start at
        // 9 bits.
        int available = clear + 2;
        int codeSize = minSize + 1;
        int mask = (1 << codeSize) - 1;
        int old = -1;
        int first = 0;
        int top = 0;
        int bits = 0;
        int datum = 0;
        int in = 0;
        int n = 0;
        while (n < count) {
            if (top == 0) {
                while (bits < codeSize) {
                    if (in == code.length) {
                        // Data ran out; the remaining pixels stay 0.
                        return out;
                    }
                    datum |= (code[in++] & 0xFF) << bits;
                    bits += 8;
                }
                int c = datum & mask;
                datum >>>= codeSize;
                bits -= codeSize;
                if (c == clear) {
                    available = clear + 2;
                    codeSize = minSize + 1;
                    mask = (1 << codeSize) - 1;
                    old = -1;
                    continue;
                }
                if (c == clear + 1) {
                    return out;
                }
                // The first code after a clear outputs its pixel and adds no table entry.
                if (old == -1) {
                    stack[top++] = suffix[c];
                    old = c;
                    first = c;
                    continue;
                }
                int current = c;
                if (c >= available) {
                    // the code being defined: the last string plus its own first pixel
                    stack[top++] = (byte) first;
                    c = old;
                }
                while (c >= clear) {
                    stack[top++] = suffix[c];
                    c = prefix[c];
                }
                // The root of the string, which is its first pixel.
                first = suffix[c] & 0xFF;
                stack[top++] = (byte) first;
                // At 4096 entries the table stops growing and codes stay 12 bits wide until a
                // clear.
                if (available < 4096) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    // When available reaches 512 with mask 511, codes become 10 bits wide and mask
                    // becomes 1023.
                    if ((available & mask) == 0 && available < 4096) {
                        codeSize++;
                        mask += available;
                    }
                }
                old = current;
            }
            // The stack holds the string reversed; one pixel is popped per output.
            out[n++] = stack[--top];
        }
        return out;
    }

    /** Draws a frame's pixels on the canvas, skipping the transparent index and the parts outside. */
    private static void draw(int[] canvas, int width, int height, int x, int y, int w, int h,
            byte[] indices, int[] table, int transparent, boolean interlaced) {
        int pass = 0;
        int line = 0;
        int step = interlaced ? PASS_STEP[0] : 1;
        for (int row = 0; row < h; row++) {
            // Only an interlaced frame gets here; each pass runs past the frame's last row before
            // the next pass starts.
            while (line >= h) {
                pass++;
                line = PASS_START[pass];
                step = PASS_STEP[pass];
            }
            int cy = y + line;
            line += step;
            // Rows below the canvas are skipped, but their indices are still passed over through
            // row * w.
            if (cy >= height) {
                continue;
            }
            // Columns past the right edge of the canvas are cut off.
            for (int col = 0; col < w && x + col < width; col++) {
                int index = indices[row * w + col] & 0xFF;
                if (index != transparent) {
                    canvas[cy * width + x + col] = table[index];
                }
            }
        }
    }

    /** Clears an area of the canvas to transparent. */
    private static void fill(int[] canvas, int width, int height, int x, int y, int w, int h) {
        // The area is clipped to the canvas.
        for (int cy = y; cy < y + h && cy < height; cy++) {
            for (int cx = x; cx < x + w && cx < width; cx++) {
                canvas[cy * width + cx] = 0;
            }
        }
    }
}
