/*
 * Round-trips data through DeflaterOutputStream with a DeflaterCore and inflates the result with
 * java.util.zip.Inflater. Each test also checks which block type the encoder picks first for
 * random, short and long repetitive input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflateTest {
    @Test
    public void randomBytesGoInStoredBlocks() throws Exception {
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        // Random bytes do not compress, so the first block is expected to be stored (type 0).
        roundTrip(data, 0);
    }

    @Test
    public void shortTextGoesInAFixedBlock() throws Exception {
        roundTrip("a short text, a short text, a short text.".getBytes("US-ASCII"), 1);
    }

    /** 200 KB slides the 64 KiB window several times and fills the symbol buffer. */
    @Test
    public void longTextGoesInDynamicBlocks() throws Exception {
        String[] words = {"red ", "green ", "blue ", "pixel ", "image ", "brush\n"};
        Random random = new Random(2);
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++) {
            // Every word has at least four characters, so charAt(i % 4) stays in range, and the
            // small alphabet makes the data compressible.
            data[i] = (byte) words[random.nextInt(6)].charAt(i % 4);
        }
        // Dynamic Huffman blocks must at least halve the size.
        assertTrue(roundTrip(data, 2) < data.length / 2);
    }

    /** Compresses data written in pieces, checks the first block type and inflates it back. */
    private static int roundTrip(byte[] data, int firstBlockType) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes, new DeflaterCore());
        // Writing in 1000-byte pieces makes the encoder join its input across many write calls.
        for (int off = 0; off < data.length; off += 1000) {
            out.write(data, off, Math.min(1000, data.length - off));
        }
        out.close();
        byte[] zipped = bytes.toByteArray();
        // Byte 2 is the first byte after the two-byte zlib header; its bits 1 and 2 are the
        // deflate BTYPE of the first block.
        assertEquals(firstBlockType, zipped[2] >> 1 & 3);
        Inflater inflater = new Inflater();
        inflater.setInput(zipped);
        byte[] back = new byte[data.length];
        // The output buffer is exactly data.length long, so getting that count and finished()
        // shows the stream ends where the data does.
        assertEquals(data.length, inflater.inflate(back));
        assertTrue(inflater.finished());
        assertArrayEquals(data, back);
        return zipped.length;
    }
}
