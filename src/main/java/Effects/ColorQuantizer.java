/*
 * The calls must run in this order: insertPixels, then reduceTree, then remapPixels. insertPixels
 * sends each pixel down the tree, creating nodes and adding colour sums at the end of each path.
 * reduceTree prunes until leafCount is no more than maxLeaves. remapPixels then sizes the palette
 * from that count, averages each remaining node into it, and overwrites pixels in place with
 * palette indices. QuantNode updates nodeCount, leafCount and depth through the static accessors
 * below.
 */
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

    private final LookupTables tables;

    ColorQuantizer(
            final LookupTables tables,
            final int[][] pixels,
            final int maxLeaves) {

        this.tables = tables;
        this.pixels = pixels;
        this.maxLeaves = maxLeaves;

        // depth grows by one for each factor of four in maxLeaves and then drops by one. For 256
        // the loop runs through 256, 64, 16, 4 and 1, which gives 6 and then 5. The result is then
        // clamped between 2 and the level count of the tables.
        this.depth = 1;

        for (int max = maxLeaves; 0 != max; max /= 4)

            this.depth++;

        if (1 < this.depth) this.depth--;

        if (this.depth > LookupTables.getLevels(this.tables)) this.depth = LookupTables.getLevels(this.tables);

        else if (2 > this.depth) this.depth = 2;

        // The root constructor counts itself in neither nodeCount nor leafCount.
        this.root = new QuantNode(this, this);
    }

    /**
     * Walks rows bottom-up and pixels right to left, and sets the given effect's progress to the
     * number of rows handled.
     */
    static void insertPixels(final ColorQuantizer quantizer,
                             final Effect effect) {

        int x,y,red,green,blue;

        final int[][] px = quantizer.pixels;
        final int height = px.length, width = px[0].length;

        for (y = effect.progressMax = height; 0 < y--; ) {

            effect.progress = height - y;

            for (x = width; 0 < x--; ) {

                red = (px[y][x] >> 16) & 255;
                green = (px[y][x] >> 8) & 255;
                blue = px[y][x] & 255;

                // When nodeCount exceeds the value from LookupTables.getScale, the bottom level is
                // removed and depth drops, so later pixels stop one level higher.
                if (quantizer.nodeCount > LookupTables.getScale(quantizer.tables)) {

                    QuantNode.prune(quantizer.root);
                    quantizer.depth--;
                }

                QuantNode node = quantizer.root;

                for (int l = 1;

                        quantizer.depth >= l;

                        l++) {

                    // Gives the octant index: bit 0 is set when red is above the node's centre,
                    // bit 1 for green and bit 2 for blue; a colour above in red and blue only goes
                    // to child 5.
                    final int oct =

                            (red > QuantNode.getRed(node) ? 1 : 0)

                                    | (green > QuantNode.getGreen(node) ? 1 : 0) << 1
                                        | (blue > QuantNode.getBlue(node) ? 1 : 0) << 2;

                    if (null == QuantNode.getChildren(node)[oct]) // new node;

                        new QuantNode(quantizer, node, oct, l);

                    // Each node on the path adds the power for its level to minCost, which pruning
                    // later compares with the threshold.
                    QuantNode.addCost(node = QuantNode.getChildren(node)[oct],

                            LookupTables.getPowers(quantizer.tables)[l]); // increase node cost;
                }

                // Only the last node on the path gets the count and sums; inner nodes gain them
                // when their children are removed into them.
                QuantNode.incrementPixelCount(node);
                QuantNode.addRed(node, red);
                QuantNode.addGreen(node, green);
                QuantNode.addBlue(node, blue);
            }
        }
    }

    /**
     * Each round resets leafCount, removes nodes whose minCost is at or below threshold, recounts
     * survivors, and raises threshold to the smallest surviving minCost for the next round; if
     * leafCount already fits, nothing is pruned.
     */
    static void reduceTree(final ColorQuantizer quantizer) {

        int threshold = 1;

        while (quantizer.leafCount > quantizer.maxLeaves) {

            quantizer.leafCount = 0;
            threshold = QuantNode.pruneBelow(quantizer.root, threshold, Integer.MAX_VALUE);
        }
    }

    static void remapPixels(final ColorQuantizer quantizer) {

        // The palette is sized from the leaf count left by pruning, and leafCount is then reset so
        // computeAverage can reuse it as the next free slot.
        quantizer.palette = new int[quantizer.leafCount];
        quantizer.leafCount = 0;

        QuantNode.averageNode(quantizer.root);

        int x,y,red,green,blue;

        final int[][] px = quantizer.pixels;
        final int width = px[0].length, height = px.length;

        final BestMatch match = new BestMatch(quantizer);

        for (y = height; 0 < y--; )

            for (x = width; 0 < x--; ) {

                red = (px[y][x] >> 16) & 255;
                green = (px[y][x] >> 8) & 255;
                blue = px[y][x] & 255;

                QuantNode node = quantizer.root;

                // Descends while the child for this colour exists; the walk stops at the first
                // node whose matching octant is empty.
                for (int oc;

                    !(null == QuantNode.getChildren(node)[

                            oc = (red > QuantNode.getRed(node) ? 1 : 0)

                                    | (green > QuantNode.getGreen(node) ? 1 : 0) << 1
                                        | (blue > QuantNode.getBlue(node) ? 1 : 0) << 2]);

                            node = QuantNode.getChildren(node)[oc]) {};

                // Without the isEnabled mode, every node holding pixels below the reached node's
                // parent is scanned for the palette entry with the lowest table distance.
                if (LookupTables.isEnabled(quantizer.tables)) px[y][x] = QuantNode.getPaletteIndex(node);

                else {

                    // Resetting the cost for each pixel keeps the previous pixel's match from
                    // winning.
                    BestMatch.setBestCost(match, Integer.MAX_VALUE);

                    QuantNode.searchClosest(QuantNode.getParent(node), red, green, blue, match);

                    px[y][x] = BestMatch.getBestIndex(match);
                }
            }
    }

    static int[] getPalette(final ColorQuantizer quantizer) {

        return (quantizer).palette;
    }

    static LookupTables getTables(final ColorQuantizer quantizer) {

        return (quantizer).tables;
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

    /**
     * Returns the current count and then advances it, handing out the next free palette slot.
     */
    static int takeLeafIndex(final ColorQuantizer quantizer) {

        return (quantizer).leafCount++;
    }

    static int getLeafCount(final ColorQuantizer quantizer) {

        return (quantizer).leafCount;
    }
}
