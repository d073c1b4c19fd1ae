/*
 * Runs octree quantization for one image. buildTree inserts every pixel, reduceTree prunes until
 * the count of nodes holding pixels fits maxColors, and mapPixels averages the surviving nodes
 * into the palette and replaces each pixel with its palette index. The builder owns the nodeCount
 * and paletteSize counters and the palette array that OctreeNode updates through the static
 * helpers. depth is the working tree depth, which can shrink while building. The three steps must
 * run in this order, as ColorQuantizer.quantize does.
 */
package unnamed;

final class QuantizerTreeBuilder {

    private int[][] pixels;
    private int maxColors;
    private int depth;
    private int nodeCount;
    private int paletteSize;
    private int[] palette;
    
    private OctreeNode root;
    private final ColorQuantizer quantizer;
    
    QuantizerTreeBuilder(ColorQuantizer q, final int[][] imgData, final int numColors) {
        quantizer = q;
        pixels = imgData;
        maxColors = numColors;
        
        // tree depth grows with log4(numColors), clamped between 2 and the maximum depth
        int nc = maxColors;
        // E.g. 256 colors: nc goes 64, 16, 4, 1, 0, so depth reaches 6 and the decrement gives 5.
        // For 16 colors depth reaches 4 and becomes 3, and 0 colors ends at the floor of 2.
        depth = 1;
        while (nc != 0) {
            nc /= 4;
            depth++;
        }
        if (depth > 1) {
            depth--;
        }
        if (depth > ColorQuantizer.getDepth(q)) {
            depth = ColorQuantizer.getDepth(q);
        } else if (depth < 2) {
            depth = 2;
        }
        root = new OctreeNode(this);
    }
    
    static final void buildTree(final QuantizerTreeBuilder t) {
        final int[][] pixels = t.pixels;
        final int height = pixels.length;
        // The image needs at least one row, and every row is read up to the length of row 0.
        final int width = pixels[0].length;
        for (int y = height; y-- > 0;) {
            for (int x = width; x-- > 0;) {
                
                final int pixel = pixels[y][x];
                final int red = (pixel >> 16) & 0xFF;
                final int green = (pixel >> 8) & 0xFF;
                final int blue = pixel & 0xFF;
        
                // Checked before each pixel: once nodeCount passes maxNodes, the deepest level is
                // folded into its parents and depth drops, so later pixels stop one level higher.
                if (t.nodeCount > ColorQuantizer.getMaxNodes(t.quantizer)) {
                    OctreeNode.reduce(t.root);
                    t.depth--;
                }
        
                OctreeNode node = t.root;
                // Each level picks the child octant against the node's center, creates it on first
                // visit, and adds 32768 >> level to its error; e.g. a level-2 node passed by 3
                // pixels has error 3 * 8192 = 24576.
                for (int level = 1; level <= t.depth; level++) {
                    int id = 0;
                    if (red > OctreeNode.getCenterR(node)) {
                        id |= 0x01;
                    }
                    if (green > OctreeNode.getCenterG(node)) {
                        id |= 0x02;
                    }
                    if (blue > OctreeNode.getCenterB(node)) {
                        id |= 0x04;
                    }
                    if (OctreeNode.getChildren(node)[id] == null) {
                        new OctreeNode(t, node, id, level);
                    }
                    node = OctreeNode.getChildren(node)[id];
                    OctreeNode.addError(node, ColorQuantizer.getPowers(t.quantizer)[level]);
                }
                // Only the node at the final level gets the pixel's count and sums; upper nodes
                // receive them when their children are removed.
                OctreeNode.incrementPixelCount(node);
                OctreeNode.addSumR(node, red);
                OctreeNode.addSumG(node, green);
                OctreeNode.addSumB(node, blue);
            
            }
        }
    }
    
    static final void reduceTree(final QuantizerTreeBuilder t) {
        int threshold = 1;
                
        // Each pass recounts paletteSize from zero while pruning with the previous pass's smallest
        // surviving error as threshold, so thresholds rise until the count is no more than
        // maxColors.
        while (t.paletteSize > t.maxColors) {
            t.paletteSize = 0;
            threshold = OctreeNode.findMinError(t.root, threshold, Integer.MAX_VALUE);
        }
    }

    static final void mapPixels(final QuantizerTreeBuilder t) {
        // palette is ready, so map the image to palette
        t.palette = new int[t.paletteSize];
        t.paletteSize = 0;
        OctreeNode.computeAverageOf(t.root);

        final int[][] pixels = t.pixels;
        final int height = pixels.length;
        final int width = pixels[0].length;
        final NearestMatch nearest = new NearestMatch(t);

        for (int y = height; y-- > 0;) {
            for (int x = width; x-- > 0;) {

                final int pixel = pixels[y][x];
                final int red = (pixel >> 16) & 0xFF;
                final int green = (pixel >> 8) & 0xFF;
                final int blue = pixel & 0xFF;

                OctreeNode node = t.root;

                // locate the color in the tree by traversing the nodes
                while (true) {
                    int id = 0;
                    if (red > OctreeNode.getCenterR(node)) {
                        id |= 0x01;
                    }
                    if (green > OctreeNode.getCenterG(node)) {
                        id |= 0x02;
                    }
                    if (blue > OctreeNode.getCenterB(node)) {
                        id |= 0x04;
                    }
                    if (OctreeNode.getChildren(node)[id] == null) {
                        break;
                    }
                    node = OctreeNode.getChildren(node)[id];
                }

                // found a leaf node in tree, it's color is quantized color
                // approximation of pixel
                if (ColorQuantizer.isExact(t.quantizer)) {
                    // In exact mode the pixel gets that node's own paletteIndex.
                    pixels[y][x] = OctreeNode.getPaletteIndex(node);
                } else { // find nearest color in palette
                    // Otherwise the best distance is reset for each pixel, and the search covers
                    // every node under the found node's parent, so the pixel can take a sibling's
                    // color if that is closer.
                    NearestMatch.setBestDistance(nearest, Integer.MAX_VALUE);
                    final OctreeNode parent = OctreeNode.getParent(node);
                    OctreeNode.findNearestOf(parent, red, green, blue, nearest);
                    pixels[y][x] = NearestMatch.getBestIndex(nearest);
                }
            }
        }
    }
    
    static final int[] getPalette(final QuantizerTreeBuilder t) {
        return t.palette;
    }
    
    static final ColorQuantizer getQuantizer(final QuantizerTreeBuilder t) {
        return t.quantizer;
    }

    static final int incrementNodeCount(final QuantizerTreeBuilder t) {
        t.nodeCount++;
        return t.nodeCount;
    }

    static final int getDepth(final QuantizerTreeBuilder t) {
        return t.depth;
    }

    static final int incrementPaletteSize(final QuantizerTreeBuilder t) {
        t.paletteSize++;
        return t.paletteSize;
    }

    static final int decrementNodeCount(final QuantizerTreeBuilder t) {
        t.nodeCount--;
        return t.nodeCount;
    }

    /**
     * Returns the current count and then advances it, which hands computeAverage the slot it has
     * just written.
     */
    static final int nextPaletteIndex(final QuantizerTreeBuilder t) {
        final int result = t.paletteSize;
        t.paletteSize++;
        return result;
    }

    static final int getPaletteSize(final QuantizerTreeBuilder t) {
        return t.paletteSize;
    }
}
