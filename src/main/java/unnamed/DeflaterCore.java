package unnamed;

/**
 * zlib compressor (RFC 1950/1951) for DeflaterOutputStream: greedy LZ77 matching over a 32 KiB
 * window with hash chains, blocks written by TreeEncoder, Adler-32 trailer.
 */
final class DeflaterCore {
    private static final int WSIZE = 32768;
    private static final int WMASK = WSIZE - 1;
    private static final int HASH_SIZE = 32768;
    private static final int HASH_MASK = HASH_SIZE - 1;
    private static final int HASH_SHIFT = 5;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    /** Bytes kept ahead of the current position so a longest match can always be checked. */
    private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
    /**
     * 32768 - 262 = 32506; a match never reaches farther back than this.
     */
    private static final int MAX_DIST = WSIZE - MIN_LOOKAHEAD;
    /** Hash chain entries tried per position. */
    private static final int MAX_CHAIN = 128;

    private final TreeEncoder huffman = new TreeEncoder();
    private final PendingBuffer pending = huffman.pending;

    private final byte[] window = new byte[2 * WSIZE];
    /** Latest position per hash, and the previous position of the same hash per window slot. */
    private final short[] head = new short[HASH_SIZE];
    private final short[] prev = new short[WSIZE];
    private int insH;
    private int strstart;
    private int lookahead;
    private int blockStart;
    private int matchStart;
    private int matchLen;

    private byte[] input;
    private int inputOff;
    private int inputEnd;

    private int adlerA = 1;
    private int adlerB;
    private boolean headerDone;
    private boolean finishing;
    private boolean done;

    void setInput(final byte[] buf, final int off, final int len) {
        input = buf;
        inputOff = off;
        inputEnd = off + len;
    }

    boolean needsInput() {
        return inputOff == inputEnd;
    }

    /**
     * Nothing to do: DeflaterOutputStream only drains output while input is left, so a sync flush
     * could not reach the stream anyway; all output comes out on finish.
     */
    void flush() {
    }

    void finish() {
        finishing = true;
    }

    boolean finished() {
        return done && pending.isEmpty();
    }

    /**
     * Fills buf with compressed bytes; returns the count, 0 when more input (or finish) is
     * needed.
     */
    int deflate(final byte[] buf, int off, int len) {
        final int origLen = len;
        if (!headerDone) {
            // CMF 0x78: deflate, 32 KiB window; FLG 0x9C: default level, check bits.
            pending.writeShortBigEndian(0x789C);
            headerDone = true;
        }
        while (true) {
            final int count = pending.readBytes(buf, off, len);
            off += count;
            len -= count;
            if (len == 0 || done) {
                break;
            }
            boolean progress;
            do {
                fillWindow();
                progress = deflateBlocks(finishing && inputOff == inputEnd);
            } while (pending.isEmpty() && progress);
            if (!progress) {
                if (!finishing) {
                    break;
                }
                // Byte-align before the trailer. Adler-32 is written big-endian: B first, then A.
                pending.flushBits();
                pending.writeShortBigEndian(adlerB);
                pending.writeShortBigEndian(adlerA);
                done = true;
            }
        }
        return origLen - len;
    }

    /**
     * Copies input into the window and updates the Adler-32 sums.
     */
    private void fillWindow() {
        // Slide once strstart reaches 32768 + 32506 = 65274, making room for more input in the
        // upper half.
        if (strstart >= WSIZE + MAX_DIST) {
            slideWindow();
        }
        while (lookahead < MIN_LOOKAHEAD && inputOff < inputEnd) {
            // Only as much as fits before the end of the window.
            int more = 2 * WSIZE - lookahead - strstart;
            if (more > inputEnd - inputOff) {
                more = inputEnd - inputOff;
            }
            System.arraycopy(input, inputOff, window, strstart + lookahead, more);
            for (int i = 0; i < more; i++) {
                // Adler-32 is computed over the uncompressed input, modulo 65521.
                adlerA = (adlerA + (input[inputOff + i] & 0xFF)) % 65521;
                adlerB = (adlerB + adlerA) % 65521;
            }
            inputOff += more;
            lookahead += more;
        }
        if (lookahead >= MIN_MATCH) {
            // This primes the rolling hash with two bytes; insertString adds the third.
            insH = (window[strstart] << HASH_SHIFT ^ window[strstart + 1]) & HASH_MASK;
        }
    }

    /**
     * Moves the upper half of the window down; positions that fall out become 0 (no match).
     */
    private void slideWindow() {
        System.arraycopy(window, WSIZE, window, 0, WSIZE);
        matchStart -= WSIZE;
        strstart -= WSIZE;
        blockStart -= WSIZE;
        for (int i = 0; i < HASH_SIZE; i++) {
            final int m = head[i] & 0xFFFF;
            // Positions below WSIZE are gone after the slide and become 0, the empty marker.
            head[i] = (short) (m >= WSIZE ? m - WSIZE : 0);
        }
        for (int i = 0; i < WSIZE; i++) {
            final int m = prev[i] & 0xFFFF;
            prev[i] = (short) (m >= WSIZE ? m - WSIZE : 0);
        }
    }

    /**
     * Adds the string at strstart to its hash chain; returns the previous head of that chain.
     */
    private int insertString() {
        // A 5-bit shift under a 15-bit mask drops each byte after three steps, so the hash covers
        // exactly MIN_MATCH bytes.
        final int hash = (insH << HASH_SHIFT ^ window[strstart + MIN_MATCH - 1]) & HASH_MASK;
        final short match = head[hash];
        prev[strstart & WMASK] = match;
        head[hash] = (short) strstart;
        insH = hash;
        return match & 0xFFFF;
    }

    /**
     * Walks the chain from cur for the longest match at strstart; sets matchStart and matchLen.
     */
    private boolean findLongestMatch(int cur) {
        // Chain entries at or below limit are either too far back or the empty marker 0.
        final int limit = Math.max(strstart - MAX_DIST, 0);
        final int max = Math.min(MAX_MATCH, lookahead);
        int best = MIN_MATCH - 1;
        int chain = MAX_CHAIN;
        do {
            // A candidate can only beat best if it matches at the byte just past it.
            if (window[cur + best] != window[strstart + best]) {
                continue;
            }
            int len = 0;
            // max stops at lookahead, so window bytes not yet filled are never compared.
            while (len < max && window[cur + len] == window[strstart + len]) {
                len++;
            }
            if (len > best) {
                matchStart = cur;
                best = len;
                if (len == max) {
                    break;
                }
            }
        } while ((cur = prev[cur & WMASK] & 0xFFFF) > limit && --chain != 0);
        matchLen = best;
        return best >= MIN_MATCH;
    }

    /**
     * Tallies matches and literals while enough lookahead is left (or all of it when flush).
     * Returns false when it stopped for lack of input or after the final block of a flush.
     */
    private boolean deflateBlocks(final boolean flush) {
        if (lookahead < MIN_LOOKAHEAD && !flush) {
            return false;
        }
        while (lookahead >= MIN_LOOKAHEAD || flush) {
            // With all input consumed on a flush, the final block is emitted, even if it is empty.
            if (lookahead == 0) {
                huffman.flushBlock(window, blockStart, strstart - blockStart, true);
                blockStart = strstart;
                return false;
            }
            // Sliding here keeps MIN_LOOKAHEAD bytes of room after strstart.
            if (strstart > 2 * WSIZE - MIN_LOOKAHEAD) {
                slideWindow();
            }
            final int hashHead;
            boolean full;
            // A head of 0 means an empty chain.
            if (lookahead >= MIN_MATCH && (hashHead = insertString()) != 0
                    && strstart - hashHead <= MAX_DIST && findLongestMatch(hashHead)) {
                full = huffman.tallyDist(strstart - matchStart, matchLen);
                lookahead -= matchLen;
                if (lookahead >= MIN_MATCH) {
                    // Each position inside the match is inserted, except the first, which is
                    // already in. This also uses matchLen up as a counter. It is skipped when
                    // fewer than 3 bytes remain, because insertString reads MIN_MATCH bytes ahead.
                    while (--matchLen > 0) {
                        strstart++;
                        insertString();
                    }
                    strstart++;
                } else {
                    strstart += matchLen;
                    if (lookahead >= MIN_MATCH - 1) {
                        // Re-prime the hash at the new position for the bytes that are left.
                        insH = (window[strstart] << HASH_SHIFT ^ window[strstart + 1]) & HASH_MASK;
                    }
                }
            } else {
                full = huffman.tallyLit(window[strstart] & 0xFF);
                strstart++;
                lookahead--;
            }
            // When the tally buffer is full, the block is written out, and the return lets deflate
            // drain it.
            if (full) {
                final boolean lastBlock = flush && lookahead == 0;
                huffman.flushBlock(window, blockStart, strstart - blockStart, lastBlock);
                blockStart = strstart;
                // false after the last block makes deflate write the trailer.
                return !lastBlock;
            }
        }
        return true;
    }
}
