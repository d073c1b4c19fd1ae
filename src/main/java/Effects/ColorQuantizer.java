package Effects;

// octree colour quantizer: builds a tree from the pixels,
// prunes it down to at most maxLeaves colours and maps
// every pixel onto the resulting palette;
final class ColorQuantizer {

    private int[][]  pixels;
    private int      maxLeaves;
    private int[]    palette;
    private QuantNode root;
    private int      depth;
    private int      leafCount;
    private int      nodeCount;

    private final LookupTables source;

    ColorQuantizer(
            final LookupTables source,
            final int[][] pixels,
            final int maxLeaves) {

        this.source = source;
        this.pixels = pixels;
        this.maxLeaves = maxLeaves;

        this.depth = 1;

        // One step per base-4 digit of maxLeaves: 256 gives 6, cut to 5 below; 0 skips the loop
        // and is raised to 2.
        for (int max = maxLeaves; 0 != max; max /= 4)

            this.depth++;

        if (1 < this.depth) this.depth--;

        if (this.depth > LookupTables.getLevels(this.source)) this.depth = LookupTables.getLevels(this.source);

        else if (2 > this.depth) this.depth = 2;

        this.root = new QuantNode(this, this);
    }

    /**
     * Needs at least one row, all as long as row 0.
     */
    static void insertPixels(final ColorQuantizer quantizer,
                             final Effect screen) {

        final ColorQuantizer li = quantizer;
        final Effect fn = screen;

        int x,y,a,b,c;

        final int[][] px = li.pixels;
        final int py = px.length, px2 = px[0].length;

        for (y = fn.progressMax = py; 0 < y--; ) {

            fn.progress = py - y;

            for (x = px2; 0 < x--; ) {

                a = (px[y][x] >> 16) & 255;
                b = (px[y][x] >> 8) & 255;
                c = px[y][x] & 255;

                // Past the scale limit the deepest level is folded into its parents; depth drops
                // only afterwards, since the prune reads it to pick that level.
                if (li.nodeCount > LookupTables.getScale(li.source)) {

                    QuantNode.prune(li.root);
                    li.depth--;
                }

                QuantNode node = li.root;

                for (int l = 1;

                        li.depth >= l;

                        l++) {

                    // Bit 0 red, bit 1 green, bit 2 blue, each set when the channel is above the
                    // node centre.
                    final int oct =

                            (a > QuantNode.getRed(node) ? 1 : 0)

                                    | (b > QuantNode.getGreen(node) ? 1 : 0) << 1
                                        | (c > QuantNode.getBlue(node) ? 1 : 0) << 2;

                    // The constructor links itself into the parent, so its result needs no
                    // variable.
                    if (null == QuantNode.getChildren(node)[oct]) // new node;

                        new QuantNode(li, node, oct, l);

                    QuantNode.addCost(node = QuantNode.getChildren(node)[oct],

                            LookupTables.getPowers(li.source)[l]); // increase node cost;
                }

                QuantNode.incrementPixelCount(node);
                QuantNode.addRed(node, a);
                QuantNode.addGreen(node, b);
                QuantNode.addBlue(node, c);
            }
        }
    }

    static void reduceTree(final ColorQuantizer quantizer) {

        final ColorQuantizer li = quantizer;

        int overdrive = 1;

        // Each round removes nodes whose cost is at or below the threshold and returns the
        // smallest surviving cost as the next threshold; leafCount restarts because the round
        // recounts it.
        while (li.leafCount > li.maxLeaves) {

            li.leafCount = 0;
            overdrive = QuantNode.pruneBelow(li.root, overdrive, Integer.MAX_VALUE);
        }
    }

    static void remapPixels(final ColorQuantizer quantizer) {

        final ColorQuantizer li = quantizer;

        // leafCount restarts after sizing the palette so averaging can use it as the write
        // position.
        li.palette = new int[li.leafCount];
        li.leafCount = 0;

        QuantNode.averageNode(li.root);

        int x,y,a,b,c;

        final int[][] px = li.pixels;
        final int px2 = px[0].length, py = px.length;

        final BestMatch match = new BestMatch(li);

        for (y = py; 0 < y--; )

            for (x = px2; 0 < x--; ) {

                a = (px[y][x] >> 16) & 255;
                b = (px[y][x] >> 8) & 255;
                c = px[y][x] & 255;

                QuantNode node = li.root;

                for (int oc;

                    !(null == QuantNode.getChildren(node)[

                            oc = (a > QuantNode.getRed(node) ? 1 : 0)

                                    | (b > QuantNode.getGreen(node) ? 1 : 0) << 1
                                        | (c > QuantNode.getBlue(node) ? 1 : 0) << 2]);

                            node = QuantNode.getChildren(node)[oc]) {};

                // The pixel is overwritten with a palette index, not an ARGB value.
                if (LookupTables.isEnabled(li.source)) px[y][x] = QuantNode.getPaletteIndex(node);

                else {

                    BestMatch.setBestCost(match, Integer.MAX_VALUE);

                    // Searches the whole subtree of the parent; the root's parent is the root.
                    QuantNode.searchClosest(QuantNode.getParent(node), a, b, c, match);

                    px[y][x] = BestMatch.getBestIndex(match);
                }
            }
    }

    static int[] getPalette(final ColorQuantizer quantizer) {

        return (quantizer).palette;
    }

    static LookupTables getSource(final ColorQuantizer quantizer) {

        return (quantizer).source;
    }

    static int incrementNodeCount(final ColorQuantizer quantizer) {

        return ++(quantizer).nodeCount;
    }

    static int getDepth(final ColorQuantizer quantizer) {

        return (quantizer).depth;
    }

    static int incrementLeafCount(final ColorQuantizer quantizer) {

        return ++(quantizer).leafCount;
    }

    static int decrementNodeCount(final ColorQuantizer quantizer) {

        return --(quantizer).nodeCount;
    }

    static int takeLeafIndex(final ColorQuantizer quantizer) {

        return (quantizer).leafCount++;
    }

    static int getLeafCount(final ColorQuantizer quantizer) {

        return (quantizer).leafCount;
    }
}
