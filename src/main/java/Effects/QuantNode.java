/*
 * A node of the colour octree. Each node stores the centre of its colour cube, its octant in the
 * parent, pixel count and colour sums, and minCost, which collects a level power each time a pixel
 * passes through. Removing a node folds its count and sums into the parent, so pruned colours
 * merge into a coarser node instead of being lost. The four recursive walks all visit children
 * first, and ColorQuantizer reaches them through the static wrappers at the bottom.
 */
package Effects;

final class QuantNode {

    /**
     * Receives the counter updates and holds the palette; it becomes null once the node is
     * removed.
     */
    private ColorQuantizer owner;
    private QuantNode parent;
    private QuantNode[] children;
    private int childCount;
    private int childIndex;
    private int level;
    private int redCenter;
    private int greenCenter;
    private int blueCenter;
    /**
     * The root starts at Integer.MAX_VALUE, so any threshold below that keeps it.
     */
    private int minCost;
    private int pixelCount;
    private int redSum;
    private int greenSum;
    private int blueSum;
    private int paletteIndex;

    private final ColorQuantizer tree;

    // the first node in the tree;
    QuantNode(final ColorQuantizer tree,
              final ColorQuantizer owner) {

        this.tree = tree;

        this.owner = owner;

        // The root is its own parent, so a closest-colour search that starts from the parent of
        // the root still starts at the root.
        this.parent = this;
        this.children = new QuantNode[8];

        this.childIndex = 0;
        this.level = 0;
        this.minCost = Integer.MAX_VALUE;

        // This is the centre of the full channel range: a maximum of 255 gives 128.
        this.redCenter = LookupTables.getMaxChannel(ColorQuantizer.getTables(tree)) + 1 >> 1;
        this.greenCenter = LookupTables.getMaxChannel(ColorQuantizer.getTables(tree)) + 1 >> 1;
        this.blueCenter = LookupTables.getMaxChannel(ColorQuantizer.getTables(tree)) + 1 >> 1;
    }

    QuantNode(final ColorQuantizer tree,
              final QuantNode parent,
              final int oct, int level) {

        this.tree = tree;

        this.owner = parent.owner;
        this.parent = parent;
        this.children = new QuantNode[8];

        this.childIndex = oct;
        this.level = level;

        ColorQuantizer.incrementNodeCount(this.owner);

        // A node created at the current depth counts as a leaf.
        if (this.level == ColorQuantizer.getDepth(this.owner)) ColorQuantizer.incrementLeafCount(this.owner);

        // This parses as (1 << (levels - level)) >> 1: with 8 levels at level 1 it is 64, so the
        // children of the root centre on 64 or 192.
        int r = 1 << LookupTables.getLevels(ColorQuantizer.getTables(tree)) - level >> 1;

        parent.childCount++;

        parent.children[oct] = this;

        // A set bit moves the centre up by r on that axis, matching the octant test in
        // ColorQuantizer.
        this.redCenter = parent.redCenter + ((oct & 1) > 0 ? r : -r);
        this.greenCenter = parent.greenCenter + ((oct & 2) > 0 ? r : -r);
        this.blueCenter = parent.blueCenter + ((oct & 4) > 0 ? r : -r);
    }

    private void removeNode() {

        this.parent.childCount--;

        this.parent.pixelCount += this.pixelCount;
        this.parent.redSum += this.redSum;
        this.parent.greenSum += this.greenSum;
        this.parent.blueSum += this.blueSum;

        // Clearing the slot makes later descents stop at the parent, which now carries this node's
        // colours.
        this.parent.children[this.childIndex] = null;

        ColorQuantizer.decrementNodeCount(this.owner);

        this.owner = null;
        this.parent = null;
    }

    private void removeDeepest() {

        if (0 != this.childCount)

                for (int c = 0; c < 8; c++) {

                    if (null != this.children[c]) this.children[c].removeDeepest();
                }

        // Only nodes at the current depth remove themselves, so the tree loses its bottom level;
        // ColorQuantizer then lowers depth so their parents become the deepest level.
        if (this.level == ColorQuantizer.getDepth(this.owner)) this.removeNode();
    }

    /**
     * Post-order, so children fold in before this node is tested. Removes nodes with minCost at or
     * below threshold, counts each surviving node holding pixels as a leaf, and returns the smallest
     * surviving minCost.
     */
    private int pruneCost(final int threshold, int cost) {

        if (0 != this.childCount)

            for (int c = 0; c < 8; c++) {

                    if (null != this.children[c]) cost = this.children[c].pruneCost(threshold, cost);
                }

        if (this.minCost <= threshold) this.removeNode();

        else {

            if (0 != this.pixelCount) ColorQuantizer.takeLeafIndex(this.owner);

            // The root's minCost of MAX_VALUE never lowers the result, so if only the root
            // survives, the next threshold is Integer.MAX_VALUE.
            if (this.minCost < cost) cost = this.minCost;
        }

        return cost;
    }

    private void computeAverage() {

        if (0 != this.childCount)

                for (int c = 0; c < 8; c++) {

                    if (null != this.children[c]) this.children[c].computeAverage();
                }

        if (0 != this.pixelCount) {

            int red,green,blue;

            // Adding half the count before dividing rounds to the nearest value, with halves
            // rounding up: a sum of 5 over 2 pixels gives 3.
            red = (this.redSum + (this.pixelCount >> 1)) / this.pixelCount;
            green = (this.greenSum + (this.pixelCount >> 1)) / this.pixelCount;
            blue = (this.blueSum + (this.pixelCount >> 1)) / this.pixelCount;

            // The entry is written at the current leafCount, and takeLeafIndex then returns that
            // same slot and advances it, so paletteIndex points at this entry; alpha is forced to
            // 255.
            ColorQuantizer.getPalette(this.owner)[ColorQuantizer.getLeafCount(this.owner)]

                    = 255 << 24 | ((red) & 255) << 16 | ((green) & 255) << 8 | (blue) & 255;

            this.paletteIndex = ColorQuantizer.takeLeafIndex(this.owner);
        }
    }

    private void findClosest(final int red,
                             final int green,
                             final int blue,
                             final BestMatch match) {

        if (0 != this.childCount)

                for (int o = 0; o < 8; o++) {

                    if (null != this.children[o]) this.children[o].findClosest(red, green, blue, match);
                }

        if (0 != this.pixelCount) {

            int index;

            // Sums three lookups in the squares table, each indexed by the palette channel minus
            // the pixel channel plus getMaxChannel, so a difference of -255 with a maximum of 255
            // reads index 0. The test is strictly less, so on a tie the first node visited keeps
            // the match.
            if ((index = LookupTables.getSquares(ColorQuantizer.getTables(this.tree))[(ColorQuantizer.getPalette(this.owner)[this.paletteIndex] >> 16 & 255) - red + LookupTables.getMaxChannel(ColorQuantizer.getTables(this.tree))]

                    + LookupTables.getSquares(ColorQuantizer.getTables(this.tree))[(ColorQuantizer.getPalette(this.owner)[this.paletteIndex] >> 8 & 255) - green + LookupTables.getMaxChannel(ColorQuantizer.getTables(this.tree))]

                    + LookupTables.getSquares(ColorQuantizer.getTables(this.tree))[(ColorQuantizer.getPalette(this.owner)[this.paletteIndex] & 255) - blue + LookupTables.getMaxChannel(ColorQuantizer.getTables(this.tree))]) < BestMatch.getBestCost(match)) {

                BestMatch.setBestCost(match, index);

                BestMatch.setBestIndex(match, this.paletteIndex);
            }
        }
    }

    static void prune(final QuantNode node) {

        (node).removeDeepest();
    }

    static int getRed(final QuantNode node) {

        return (node).redCenter;
    }

    static int getGreen(final QuantNode node) {

        return (node).greenCenter;
    }

    static int getBlue(final QuantNode node) {

        return (node).blueCenter;
    }

    static QuantNode[] getChildren(final QuantNode node) {

        return (node).children;
    }

    static int addCost(final QuantNode node,
                       final int amount) {

        return (node).minCost += amount;
    }

    static int incrementPixelCount(final QuantNode node) {

        return ++(node).pixelCount;
    }

    static int addRed(final QuantNode node,
                      final int amount) {

        return (node).redSum += amount;
    }

    static int addGreen(final QuantNode node,
                        final int amount) {

        return (node).greenSum += amount;
    }

    static int addBlue(final QuantNode node,
                       final int amount) {

        return (node).blueSum += amount;
    }

    static int pruneBelow(final QuantNode node,
                          final int threshold,
                          final int cost) {

        return (node).pruneCost(threshold, Integer.MAX_VALUE);
    }

    static void averageNode(final QuantNode node) {

        (node).computeAverage();
    }

    static int getPaletteIndex(final QuantNode node) {

        return (node).paletteIndex;
    }

    static QuantNode getParent(final QuantNode node) {

        return (node).parent;
    }

    static void searchClosest(final QuantNode node,
                              final int red,
                              final int green,
                              final int blue,
                              final BestMatch match) {

        (node).findClosest(red, green, blue, match);
    }
}
