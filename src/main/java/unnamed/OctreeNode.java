/*
 * Represents one node of the color octree, where each node covers a cube of RGB space around its
 * center and has up to eight children, picked by which side of the center each component falls.
 * During building, the node at the end of each pixel's path gathers pixel counts and component
 * sums. Pruning removes nodes whose error weight is at or below a threshold and folds their sums
 * into the parent, and averaging then turns each remaining node that holds pixels into one palette
 * entry. Nodes reach the tree's counters and palette through the QuantizerTreeBuilder they belong
 * to.
 */
package unnamed;

final class OctreeNode {

    private QuantizerTreeBuilder tree;
    private OctreeNode parent;
    private OctreeNode[] children;
    private int childCount;
    
    private int childIndex;
    private int level;
    
    private int centerR;
    private int centerG;
    private int centerB;
    
    private int error;
    private int pixelCount;
    private int sumR;
    private int sumG;
    private int sumB;
    
    private int paletteIndex;
    
    private final QuantizerTreeBuilder builder;
    
    /**
     * The root's parent is itself, its error starts at Integer.MAX_VALUE and buildTree never adds
     * to it, and it is not counted in nodeCount. Its center is 128 on each axis for a maximum
     * component of 255.
     */
    OctreeNode(final QuantizerTreeBuilder b) {
        // root constructor
        builder = b;
        tree = b;
        parent = this;
        children = new OctreeNode[8];
        childIndex = 0;
        level = 0;
        error = Integer.MAX_VALUE;

        centerR = (ColorQuantizer.getMaxComponent(QuantizerTreeBuilder.getQuantizer(b)) + 1) >> 1;
        centerG = (ColorQuantizer.getMaxComponent(QuantizerTreeBuilder.getQuantizer(b)) + 1) >> 1;
        centerB = (ColorQuantizer.getMaxComponent(QuantizerTreeBuilder.getQuantizer(b)) + 1) >> 1;    
    }
    
    OctreeNode(final QuantizerTreeBuilder b, final OctreeNode p, int id, int l) {
        // child constructor
        builder = b;
        tree = p.tree;
        parent = p;
        children = new OctreeNode[8];
        childIndex = id;
        level = l;
        // Every node created counts toward nodeCount, not only leaves, which is what the maxNodes
        // limit is checked against.
        QuantizerTreeBuilder.incrementNodeCount(tree);
      
        // Only nodes created at the builder's current depth count as palette entries here.
        if (level == QuantizerTreeBuilder.getDepth(tree)) {
            QuantizerTreeBuilder.incrementPaletteSize(tree);
        }

        p.childCount++;
        p.children[id] = this;

        // Gives the offset of a child's center from its parent's center on each axis; with
        // quantizer depth 8 and level 1, v = (1 << 7) >> 1 = 64, so children of the root sit at
        // 128 - 64 or 128 + 64 on each axis.
        int v = 1 << (ColorQuantizer.getDepth(QuantizerTreeBuilder.getQuantizer(b)) - level) >> 1;
        // Bit 0 of id is red, bit 1 green and bit 2 blue; a set bit means the color was above the
        // parent's center, the same rule buildTree uses to form id.
        centerR = p.centerR + (((id & 1) > 0) ? v : -v);
        centerG = p.centerG + (((id & 2) > 0) ? v : -v);
        centerB = p.centerB + (((id & 4) > 0) ? v : -v);
    }
    
    private final void remove() {
        // merge this node's pixel sums into its parent and detach it
        parent.childCount--;
        // Only this node's own sums move up, so its children must already be removed into it,
        // which the child-first recursions of reduceNode and minimizeError ensure.
        parent.pixelCount += pixelCount;
        parent.sumR += sumR;
        parent.sumG += sumG;
        parent.sumB += sumB;
        parent.children[childIndex] = null;
        QuantizerTreeBuilder.decrementNodeCount(tree);
        tree = null;
        parent = null;
    }
    
    private final void reduceNode() {
        // recursively remove all nodes at the deepest level
        if (childCount != 0) {
            for (int i = 0; i < 8; i++) {
                if (children[i] != null) {
                    children[i].reduceNode();
                }
            }
        }
        
        // Children are handled first, so each deepest-level node moves its pixels up one level;
        // buildTree then lowers depth by one to match.
        if (level == QuantizerTreeBuilder.getDepth(tree)) {
            remove();
        }
    }
    
    /**
     * Prunes in post-order, so a parent's error test comes after its children were folded in.
     * Nodes with error at or below threshold are removed; each survivor holding pixels bumps
     * paletteSize, which reduceTree zeroed first. The smallest surviving error is returned as the
     * next threshold; e.g. if it is 16384, the next pass removes every node with error up to
     * 16384.
     */
    private final int minimizeError(final int threshold, int minError) {
        if (childCount != 0) {
            for (int k = 0; k < 8; k++) {
                if (children[k] != null) {
                    minError = children[k].minimizeError(threshold, minError);
                }
            }
        }
        if (this.error <= threshold) {
            remove();
        } else {
            if (pixelCount != 0) {
                QuantizerTreeBuilder.nextPaletteIndex(tree);
            }
            if (this.error < minError) {
                minError = this.error;
            }
        }
        return minError;
    }
    
    private final void computeAverage() {
        if (childCount != 0) {
            for (int i = 0; i < 8; i++) {
                if (children[i] != null) {
                    children[i].computeAverage();
                }
            }
        }
        if (pixelCount != 0) {
            // Adding half the count before dividing rounds to nearest; e.g. sumR 5 over 2 pixels
            // gives (5 + 1) / 2 = 3.
            final int r = (sumR + (pixelCount >> 1)) / pixelCount;
            final int g = (sumG + (pixelCount >> 1)) / pixelCount;
            final int b = (sumB + (pixelCount >> 1)) / pixelCount;
            // Writes at the builder's running paletteSize and then advances it, so entries fill in
            // post-order; the palette array must already be sized and paletteSize zeroed, as
            // mapPixels does.
            QuantizerTreeBuilder.getPalette(tree)[QuantizerTreeBuilder.getPaletteSize(tree)] = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
            paletteIndex = QuantizerTreeBuilder.nextPaletteIndex(tree);
        }
    }
    
    /**
     * Searches this node's whole subtree by squared RGB distance. Only a strictly smaller distance
     * replaces the best, so on a tie the first match in child-first order is kept.
     */
    private final void findNearest(final int r, final int g, final int b, final NearestMatch nearest) {
        if (childCount != 0) {
            for (int k = 0; k < 8; k++) {
                if (children[k] != null) {
                    children[k].findNearest(r, g, b, nearest);
                }
            }
        }
        if (pixelCount != 0) {
            final int pixel = QuantizerTreeBuilder.getPalette(tree)[paletteIndex];
            // The squares table is offset by the max component; e.g. palette red 200 against pixel
            // red 190 reads squares[200 - 190 + 255] = squares[265] = 100.
            final int distance = ColorQuantizer.getSquares(QuantizerTreeBuilder.getQuantizer(builder))[((pixel >> 16) & 0xff) - r + ColorQuantizer.getMaxComponent(QuantizerTreeBuilder.getQuantizer(builder))] + ColorQuantizer
                    .getSquares(QuantizerTreeBuilder.getQuantizer(builder))[((pixel >> 8) & 0xff) - g + ColorQuantizer.getMaxComponent(QuantizerTreeBuilder.getQuantizer(builder))] + ColorQuantizer
                            .getSquares(QuantizerTreeBuilder.getQuantizer(builder))[(pixel & 0xff) - b + ColorQuantizer.getMaxComponent(QuantizerTreeBuilder.getQuantizer(builder))];
            if (distance < NearestMatch.getBestDistance(nearest)) {
                NearestMatch.setBestDistance(nearest, distance);
                NearestMatch.setBestIndex(nearest, paletteIndex);
            }
        }
    }

    static final void reduce(final OctreeNode t) {
        t.reduceNode();
    }

    static final int getCenterR(final OctreeNode n) {
        return n.centerR;
    }

    static final int getCenterG(final OctreeNode n) {
        return n.centerG;
    }

    static final int getCenterB(final OctreeNode n) {
        return n.centerB;
    }

    static final OctreeNode[] getChildren(final OctreeNode n) {
        return n.children;
    }

    static final int addError(final OctreeNode n, final int err) {
        n.error += err;
        return n.error;
    }

    static final int incrementPixelCount(final OctreeNode n) {
        n.pixelCount++;
        return n.pixelCount;
    }

    static final int addSumR(final OctreeNode n, final int r) {
        n.sumR += r;
        return n.sumR;
    }

    static final int addSumG(final OctreeNode n, final int g) {
        n.sumG += g;
        return n.sumG;
    }

    static final int addSumB(final OctreeNode n, final int b) {
        n.sumB += b;
        return n.sumB;
    }

    static final int findMinError(final OctreeNode t, final int threshold, final int minError) {
        // The minError argument is not used; the search always starts from Integer.MAX_VALUE.
        return t.minimizeError(threshold, Integer.MAX_VALUE);
    }

    static final void computeAverageOf(final OctreeNode n) {
        n.computeAverage();
    }

    static final int getPaletteIndex(final OctreeNode n) {
        return n.paletteIndex;
    }

    static final OctreeNode getParent(final OctreeNode n) {
        return n.parent;
    }

    static final void findNearestOf(final OctreeNode n, final int r,
            final int g, final int b, final NearestMatch nearest) {
        n.findNearest(r, g, b, nearest);
    }
}
