package unnamed;

/**
 * Deflate block writer: collects literals and length/distance pairs, then writes them as a stored,
 * fixed-Huffman or dynamic-Huffman block, whichever is shortest, into pending.
 */
final class TreeEncoder {
    /** Symbols held per block; keeps every HuffmanTree frequency below 32768. */
    private static final int BUFSIZE = 16384;
    private static final int EOF_SYMBOL = 256;
    /** Order in which the code-length code lengths are sent. */
    private static final int[] BL_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    /**
     * Entry n is n with its 4 bits reversed, e.g. 1 (0001) gives 8 (1000).
     */
    private static final byte[] REVERSE4 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};

    private static final short[] staticLCodes = new short[286];
    private static final byte[] staticLLength = new byte[286];
    private static final short[] staticDCodes = new short[30];
    private static final byte[] staticDLength = new byte[30];

    static {
        // The fixed code of RFC 1951 3.2.6.
        int i = 0;
        while (i < 144) {
            // Codes are shifted to the top of 16 bits and reversed because Huffman codes go out
            // most significant bit first. Literal 0 is 0x30 in 8 bits and becomes 0x000C.
            staticLCodes[i] = bitReverse((0x30 + i) << 8);
            staticLLength[i++] = 8;
        }
        while (i < 256) {
            // Literals 144..255 take 9-bit codes 0x190..0x1FF, symbols 256..279 7-bit codes 0..23,
            // and 280..285 8-bit codes 0xC0..0xC5.
            staticLCodes[i] = bitReverse((0x190 - 144 + i) << 7);
            staticLLength[i++] = 9;
        }
        while (i < 280) {
            staticLCodes[i] = bitReverse((i - 256) << 9);
            staticLLength[i++] = 7;
        }
        while (i < 286) {
            staticLCodes[i] = bitReverse((0xC0 - 280 + i) << 8);
            staticLLength[i++] = 8;
        }
        for (i = 0; i < 30; i++) {
            staticDCodes[i] = bitReverse(i << 11);
            staticDLength[i] = 5;
        }
    }

    final PendingBuffer pending = new LargePendingBuffer();
    private final HuffmanTree literalTree = new HuffmanTree(this, 286, 257, 15);
    private final HuffmanTree distTree = new HuffmanTree(this, 30, 1, 15);
    private final HuffmanTree blTree = new HuffmanTree(this, 19, 4, 7);
    /** Per symbol: distance (0 for a literal) and literal or length - 3. */
    private final short[] dBuf = new short[BUFSIZE];
    /**
     * A match length minus 3 is 0..255 and fits in a byte; it is read back with & 0xFF.
     */
    private final byte[] lBuf = new byte[BUFSIZE];
    private int lastLit;
    /**
     * Extra bits of the tallied lengths and distances, counted into both size estimates.
     */
    private int extraBits;

    /**
     * Reverses the 16 bits of value.
     */
    static short bitReverse(final int value) {
        return (short) (REVERSE4[value & 0xF] << 12 | REVERSE4[value >> 4 & 0xF] << 8
                | REVERSE4[value >> 8 & 0xF] << 4 | REVERSE4[value >> 12 & 0xF]);
    }

    private void reset() {
        lastLit = 0;
        extraBits = 0;
        literalTree.clearFreqs();
        distTree.clearFreqs();
        blTree.clearFreqs();
    }

    /**
     * Length symbol for a match length minus 3 (0..255).
     */
    private static int lengthCode(int len) {
        // Length 258 has its own symbol with no extra bits; the loop would give 284.
        if (len == 255) {
            return 285;
        }
        int code = 257;
        // For example, 10 (length 13) halves once to 5 and gives 261 + 5 = 266.
        while (len >= 8) {
            code += 4;
            len >>= 1;
        }
        return code + len;
    }

    /**
     * Distance symbol for a distance minus 1.
     */
    private static int distCode(int distance) {
        int code = 0;
        // For example, distance 5 is 4 here and gives 2 + 2 = code 4.
        while (distance >= 4) {
            code += 2;
            distance >>= 1;
        }
        return code + distance;
    }

    /**
     * Returns true when the symbol buffer is full and the block must be flushed.
     */
    boolean tallyLit(final int lit) {
        // A distance of 0 marks a literal for compressBlock.
        dBuf[lastLit] = 0;
        lBuf[lastLit++] = (byte) lit;
        literalTree.freqs[lit]++;
        return lastLit == BUFSIZE;
    }

    /**
     * dist is 1..32768-262, len 3..258. Returns true when the block must be flushed.
     */
    boolean tallyDist(final int dist, final int len) {
        // dist stays below 32768, so it fits a short.
        dBuf[lastLit] = (short) dist;
        lBuf[lastLit++] = (byte) (len - 3);
        final int lc = lengthCode(len - 3);
        literalTree.freqs[lc]++;
        // Codes 265..284 carry (lc - 261) / 4 extra bits, 1 to 5; the others carry none.
        if (lc >= 265 && lc < 285) {
            extraBits += (lc - 261) / 4;
        }
        final int dc = distCode(dist - 1);
        distTree.freqs[dc]++;
        // Distance codes 0..3 carry no extra bits; code dc carries dc / 2 - 1, up to 13 for code
        // 29.
        if (dc >= 4) {
            extraBits += dc / 2 - 1;
        }
        return lastLit == BUFSIZE;
    }

    private void compressBlock() {
        for (int i = 0; i < lastLit; i++) {
            final int litlen = lBuf[i] & 0xFF;
            int dist = dBuf[i];
            // The test reads the stored distance, and the decrement turns it into distance - 1 for
            // distCode and the extra bits.
            if (dist-- != 0) {
                final int lc = lengthCode(litlen);
                literalTree.writeSymbol(lc);
                int bits = (lc - 261) / 4;
                // bits is 0 or negative below code 265, and 6 for code 285, which has no extra
                // bits.
                if (bits > 0 && bits <= 5) {
                    // Code bases are multiples of 2^bits in len - 3 terms, so the low bits are the
                    // offset. 11 gives code 266 with extra bit 1, length 14.
                    pending.writeBits(litlen & ((1 << bits) - 1), bits);
                }
                final int dc = distCode(dist);
                distTree.writeSymbol(dc);
                bits = dc / 2 - 1;
                if (bits > 0) {
                    // Distance 6 is 5 here: code 4, extra bit 1.
                    pending.writeBits(dist & ((1 << bits) - 1), bits);
                }
            } else {
                literalTree.writeSymbol(litlen);
            }
        }
        literalTree.writeSymbol(EOF_SYMBOL);
    }

    /**
     * Writes the given window bytes as one stored block (type 0).
     */
    void flushStoredBlock(final byte[] stored, final int offset, final int length, final boolean lastBlock) {
        pending.writeBits(lastBlock ? 1 : 0, 3);
        // Stored data must start on a byte boundary.
        pending.flushBits();
        pending.writeShort(length);
        // LEN and then its one's complement NLEN, so length must fit in 16 bits.
        pending.writeShort(~length);
        pending.writeBytes(stored, offset, length);
        reset();
    }

    /**
     * Ends the block of the tallied symbols. stored[offset..offset+length) are the bytes they
     * cover; offset is negative when those bytes have left the window, which rules out a stored
     * block.
     */
    void flushBlock(final byte[] stored, final int offset, final int length, final boolean lastBlock) {
        // The end-of-block symbol is written once per block and needs a code.
        literalTree.freqs[EOF_SYMBOL]++;
        literalTree.buildTree();
        distTree.buildTree();
        literalTree.countCodeLengths(blTree);
        distTree.countCodeLengths(blTree);
        blTree.buildTree();
        int blCodes = 4;
        // Trailing zero lengths in BL_ORDER are not sent, but at least 4 always are.
        for (int i = 18; i > blCodes; i--) {
            if (blTree.lengths[BL_ORDER[i]] > 0) {
                blCodes = i + 1;
            }
        }
        // 14 bits cover HLIT, HDIST and HCLEN, plus 3 bits per code-length length sent. The 3
        // header bits are left out of both estimates.
        int optLen = 14 + blCodes * 3 + blTree.calculateCost() + literalTree.calculateCost()
                + distTree.calculateCost() + extraBits;
        int staticLen = extraBits;
        for (int i = 0; i < 286; i++) {
            staticLen += literalTree.freqs[i] * staticLLength[i];
        }
        for (int i = 0; i < 30; i++) {
            staticLen += distTree.freqs[i] * staticDLength[i];
        }
        // On a tie the fixed code wins, since it sends no trees.
        if (optLen >= staticLen) {
            optLen = staticLen;
        }
        // A stored block costs length bytes plus 4 for LEN and NLEN.
        if (offset >= 0 && length + 4 < optLen >> 3) {
            flushStoredBlock(stored, offset, length, lastBlock);
            return;
        }
        if (optLen == staticLen) {
            // 2 or 3: block type 01 with BFINAL in the low bit.
            pending.writeBits(2 + (lastBlock ? 1 : 0), 3);
            literalTree.setData(staticLCodes, staticLLength);
            distTree.setData(staticDCodes, staticDLength);
        } else {
            pending.writeBits(4 + (lastBlock ? 1 : 0), 3);
            // Codes must exist before writeCodeLengths and compressBlock use them.
            blTree.generateCodes();
            literalTree.generateCodes();
            distTree.generateCodes();
            // HLIT, HDIST and HCLEN, each sent as a count above its least value.
            pending.writeBits(literalTree.codeCount - 257, 5);
            pending.writeBits(distTree.codeCount - 1, 5);
            pending.writeBits(blCodes - 4, 4);
            for (int i = 0; i < blCodes; i++) {
                pending.writeBits(blTree.lengths[BL_ORDER[i]], 3);
            }
            literalTree.writeCodeLengths(blTree);
            distTree.writeCodeLengths(blTree);
        }
        compressBlock();
        reset();
    }
}
