/*
 * Builds length-limited Huffman codes for one alphabet from symbol frequencies, and writes symbols
 * and code-length tables through the owner's pending bit buffer. The caller fills freqs; buildTree
 * then merges the least frequent nodes with a binary heap, buildLengths turns node depths into
 * lengths capped at maxLength, and generateCodes assigns canonical codes. setData instead installs
 * ready-made codes and lengths. countCodeLengths and writeCodeLengths run-length encode this
 * tree's lengths, counting into or writing through a second tree whose symbols 16, 17 and 18 stand
 * for runs.
 */
package unnamed;

final class HuffmanTree {
    /**
     * Bit length per symbol, 0 for an unused symbol; rebuilt by buildLengths or set by setData.
     */
    byte[] lengths;
    short[] freqs;
    private short[] codes;
    /**
     * blCount[n] is the number of symbols whose code is n+1 bits long.
     */
    private int[] blCount;
    private int minCodes;
    /**
     * One past the highest symbol that has a frequency, but at least minCodes; only this many
     * lengths are counted or written.
     */
    int codeCount;
    private int maxLength;
    private final TreeEncoder owner;

    HuffmanTree(final TreeEncoder owner, final int size, final int minCodes, final int maxLength) {
        this.owner = owner;
        this.minCodes = minCodes;
        this.maxLength = maxLength;
        this.freqs = new short[size];
        this.blCount = new int[maxLength];
    }

    /**
     * Dropping codes and lengths means buildTree and generateCodes, or setData, must run again
     * before writeSymbol or calculateCost.
     */
    final void clearFreqs() {
        for (int i = 0; i < this.freqs.length; ++i) {
            this.freqs[i] = 0;
        }
        this.codes = null;
        this.lengths = null;
    }

    final void writeSymbol(final int code) {
        this.owner.pending.writeBits(this.codes[code] & 0xFFFF, this.lengths[code]);
    }

    final void setData(final short[] codes, final byte[] lengths) {
        this.codes = codes;
        this.lengths = lengths;
    }

    /**
     * Codes of each length follow one another in symbol order. They are held left-aligned in 16
     * bits, then bit-reversed so the low bit goes out first through writeBits. Relies on blCount
     * as left by buildLengths. For lengths A=1, B=2, C=2, nextCode is 0x0000 for 1 bit and 0x8000
     * for 2 bits, so A gets 0, B gets 10 and C gets 11.
     */
    public final void generateCodes() {
        final int[] nextCode = new int[this.maxLength];
        int code = 0;
        this.codes = new short[this.freqs.length];
        int bits;
        for (bits = 0; bits < this.maxLength; ++bits) {
            nextCode[bits] = code;
            code += this.blCount[bits] << 15 - bits;
        }
        bits = 0;
        while (bits < this.codeCount) {
            int len;
            if ((len = this.lengths[bits]) > 0) {
                this.codes[bits] = TreeEncoder.bitReverse(nextCode[len - 1]);
                nextCode[len - 1] += 1 << 16 - len;
            }
            ++bits;
        }
    }

    /**
     * tree holds two ints per node, leaves first: a leaf stores its symbol and -1, an inner node
     * its two child node indexes, and the root is the last node.
     */
    private void buildLengths(final int[] tree) {
        this.lengths = new byte[this.freqs.length];
        final int numNodes;
        // tree.length is 4L-2 for L leaves, so numNodes is 2L-1 and numLeafs is L.
        int numLeafs = ((numNodes = tree.length / 2) + 1) / 2;
        int overflow = 0;
        for (int i = 0; i < this.maxLength; ++i) {
            this.blCount[i] = 0;
        }
        final int[] nodeLengths = new int[numNodes];
        nodeLengths[numNodes - 1] = 0;
        // Walking from the root down works because every node is created after its children, so a
        // parent's depth is set before its children are reached. Depths over maxLength are clamped
        // and counted in overflow.
        for (int i = numNodes - 1; i >= 0; --i) {
            if (tree[i * 2 + 1] != -1) {
                int bitLength;
                if ((bitLength = nodeLengths[i] + 1) > this.maxLength) {
                    bitLength = this.maxLength;
                    ++overflow;
                }
                final int son = tree[i * 2];
                nodeLengths[tree[i * 2 + 1]] = bitLength;
                nodeLengths[son] = bitLength;
            } else {
                final int bitLength = nodeLengths[i];
                ++this.blCount[bitLength - 1];
                this.lengths[tree[i * 2]] = (byte) nodeLengths[i];
            }
        }
        if (overflow == 0) {
            return;
        }
        // Move overflowing codes down to shorter lengths until the tree fits maxLength
        int i = this.maxLength - 1;
        while (true) {
            if (this.blCount[--i] == 0) {
                continue;
            }
            do {
                // Each step moves one code to the next longer length and lowers overflow by a
                // power of two that shrinks as that length grows, until overflow is no longer
                // positive.
                --this.blCount[i];
                ++this.blCount[++i];
            } while ((overflow -= 1 << this.maxLength - 1 - i) > 0 && i < this.maxLength - 1);
            if (overflow > 0) {
                continue;
            }
            break;
        }
        // overflow is now zero or negative, and that surplus moves codes from the longest length
        // to the next shorter one.
        this.blCount[this.maxLength - 1] += overflow;
        this.blCount[this.maxLength - 2] -= overflow;
        // Reassign bit lengths to the leaves in tree order
        int nodePtr = 2 * numLeafs;
        i = this.maxLength;
        while (i != 0) {
            int n = this.blCount[i - 1];
            while (n > 0) {
                final int childPtr = 2 * tree[nodePtr++];
                if (tree[childPtr + 1] == -1) {
                    this.lengths[tree[childPtr]] = (byte) i;
                    --n;
                }
            }
            --i;
        }
    }

    final void buildTree() {
        // Min-heap of symbols keyed by frequency, filled by sifting each used symbol up from the
        // end.
        final int[] tree = new int[this.freqs.length];
        int numLeafs = 0;
        int maxNode = 0;
        for (int i = 0; i < this.freqs.length; ++i) {
            final short freq;
            if ((freq = this.freqs[i]) != 0) {
                int pos;
                int parent;
                for (
                    pos = numLeafs++;
                    pos > 0 && this.freqs[tree[parent = (pos - 1) / 2]] > freq;
                    pos = parent) {
                    tree[pos] = tree[parent];
                }
                tree[pos] = i;
                maxNode = i;
            }
        }
        // At least two leaves are needed to build a tree
        while (numLeafs < 2) {
            final int node = (maxNode < 2) ? (++maxNode) : 0;
            tree[numLeafs++] = node;
        }
        this.codeCount = Math.max(maxNode + 1, this.minCodes);
        int numNodes = numLeafs;
        final int[] child = new int[numLeafs * 4 - 2];
        final int[] freq = new int[numLeafs * 2 - 1];
        for (int i = 0; i < numLeafs; ++i) {
            final int node = tree[i];
            child[i * 2] = node;
            child[i * 2 + 1] = -1;
            // Node weights keep the frequency above bit 8 and the subtree depth in the low byte,
            // so equal frequencies order the shallower subtree first.
            freq[i] = this.freqs[node] << 8;
            tree[i] = i;
        }
        // Each pass removes the smallest node first by sinking a hole from the root to a leaf and
        // sifting the last heap entry up into it. It then replaces the new root, second, with the
        // merged node the same way.
        do {
            final int first = tree[0];
            final int last = tree[--numLeafs];
            int pos = 0;
            for (int pos2 = 1; pos2 < numLeafs; pos2 = (pos2 << 1) + 1) {
                if (pos2 + 1 < numLeafs && freq[tree[pos2]] > freq[tree[pos2 + 1]]) {
                    ++pos2;
                }
                tree[pos] = tree[pos2];
                pos = pos2;
            }
            final int val1 = freq[last];
            int hole;
            while (true) {
                hole = pos;
                if (pos <= 0 || freq[tree[pos = (hole - 1) / 2]] <= val1) {
                    break;
                }
                tree[hole] = tree[pos];
            }
            tree[hole] = last;
            final int second = tree[0];
            final int newNode = numNodes++;
            child[2 * newNode] = first;
            child[2 * newNode + 1] = second;
            final int length = Math.min(freq[first] & 0xFF, freq[second] & 0xFF);
            final int val2;
            // The sum keeps the frequency total in the high bits and the larger depth plus one in
            // the low byte: 0x0500 (frequency 5, depth 0) and 0x0301 (frequency 3, depth 1) give
            // 0x0802.
            freq[newNode] = val2 = freq[first] + freq[second] - length + 1;
            int pos2 = 0;
            for (int pos3 = 1; pos3 < numLeafs; pos3 = (pos3 << 1) + 1) {
                if (pos3 + 1 < numLeafs && freq[tree[pos3]] > freq[tree[pos3 + 1]]) {
                    ++pos3;
                }
                tree[pos2] = tree[pos3];
                pos2 = pos3;
            }
            int hole2;
            while (true) {
                hole2 = pos2;
                if (pos2 <= 0 || freq[tree[pos2 = (hole2 - 1) / 2]] <= val2) {
                    break;
                }
                tree[hole2] = tree[pos2];
            }
            tree[hole2] = newNode;
        } while (numLeafs > 1);
        // The one entry left in the heap must be the root, node index 2L-2.
        if (tree[0] != child.length / 2 - 1) {
            throw new RuntimeException("Weird!");
        }
        this.buildLengths(child);
    }

    /**
     * Total bits the symbols take with the current lengths; needs lengths to be set.
     */
    final int calculateCost() {
        int cost = 0;
        for (int i = 0; i < this.freqs.length; ++i) {
            cost += this.freqs[i] * this.lengths[i];
        }
        return cost;
    }

    /**
     * A nonzero length that differs from the previous one is counted once on its own, then up to 6
     * repeats are grouped; zeros start a group of up to 138. A group shorter than 3 counts the
     * length itself that many times. Longer groups count symbol 16, 17 (3 to 10 zeros) or 18 (11
     * to 138 zeros).
     */
    final void countCodeLengths(final HuffmanTree tree) {
        byte oldLen = -1;
        int i = 0;
        while (i < this.codeCount) {
            int count = 1;
            byte curLen;
            int max;
            if ((curLen = this.lengths[i]) == 0) {
                max = 138;
            } else {
                max = 6;
                if (oldLen != curLen) {
                    ++tree.freqs[curLen];
                    count = 0;
                }
            }
            oldLen = curLen;
            ++i;
            while (i < this.codeCount && oldLen == this.lengths[i]) {
                ++i;
                if (++count >= max) {
                    break;
                }
            }
            if (count < 3) {
                tree.freqs[oldLen] += count;
            } else if (oldLen != 0) {
                ++tree.freqs[16];
            } else if (count <= 10) {
                ++tree.freqs[17];
            } else {
                ++tree.freqs[18];
            }
        }
    }

    /**
     * Uses the same grouping as countCodeLengths, so the symbols written are the ones counted.
     * Five lengths of 5 write 5 once, then 16 with extra bits 1 for four repeats; twelve zeros
     * write 18 with extra bits 1.
     */
    final void writeCodeLengths(final HuffmanTree tree) {
        byte oldLen = -1;
        int i = 0;
        while (i < this.codeCount) {
            int count = 1;
            byte curLen;
            int max;
            if ((curLen = this.lengths[i]) == 0) {
                max = 138;
            } else {
                max = 6;
                if (oldLen != curLen) {
                    tree.writeSymbol(curLen);
                    count = 0;
                }
            }
            oldLen = curLen;
            ++i;
            while (i < this.codeCount && oldLen == this.lengths[i]) {
                ++i;
                if (++count >= max) {
                    break;
                }
            }
            if (count < 3) {
                while (count-- > 0) {
                    tree.writeSymbol(oldLen);
                }
            } else if (oldLen != 0) {
                tree.writeSymbol(16);
                this.owner.pending.writeBits(count - 3, 2);
            } else if (count <= 10) {
                tree.writeSymbol(17);
                this.owner.pending.writeBits(count - 3, 3);
            } else {
                tree.writeSymbol(18);
                this.owner.pending.writeBits(count - 11, 7);
            }
        }
    }
}
