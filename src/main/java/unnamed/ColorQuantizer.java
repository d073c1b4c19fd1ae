/*
 * Holds the fixed settings of an octree color quantizer and runs it. quantize builds a tree from
 * the image, prunes it to the requested color count, rewrites each pixel in place as a palette
 * index and returns the palette of ARGB colors. The tables built once in the constructor are read
 * by the tree code through the static accessors.
 */
package unnamed;

public final class ColorQuantizer {
    private boolean exact;
    private int maxComponent;
    private int maxNodes;
    private int depth;

    private int[] squares;

    private int[] powers;

    public ColorQuantizer() {
        exact = true;
        maxComponent = 255;
        // Node-count limit: once the tree holds more nodes than this, buildTree drops its deepest
        // level.
        maxNodes = 266817;
        depth = 8;

        // squares[d + 255] holds d*d for d from -255 to 255, so a signed component difference can
        // index it directly with no abs or multiply; e.g. d = -3 reads squares[252] = 9.
        squares = new int[maxComponent + maxComponent + 1];
        for (int i = -maxComponent; i <= maxComponent; i++) {
            squares[i + maxComponent] = i * i;
        }
        powers = new int[depth + 1];
        for (int i = 0; i < depth + 1; i++) {
            // Shift binds looser than minus, so this is 1 << (15 - i): powers[0] = 32768,
            // powers[1] = 16384, down to powers[8] = 128, giving deeper levels a smaller error
            // weight per pixel.
            powers[i] = 1 << 15 - i;
        }
    }

    public final int[] quantize(int[][] imageData, int numColors) {
        // The order matters: reduceTree needs the counts that buildTree made, and mapPixels writes
        // indices into imageData itself, so the caller's array holds palette indices afterwards.
        final QuantizerTreeBuilder quantizationTree = new QuantizerTreeBuilder(this, imageData, numColors);
        QuantizerTreeBuilder.buildTree(quantizationTree);
        QuantizerTreeBuilder.reduceTree(quantizationTree);
        QuantizerTreeBuilder.mapPixels(quantizationTree);
        return QuantizerTreeBuilder.getPalette(quantizationTree);
    }

    static int getDepth(final ColorQuantizer q) {
        return q.depth;
    }

    static int getMaxNodes(final ColorQuantizer q) {
        return q.maxNodes;
    }

    static int[] getPowers(final ColorQuantizer q) {
        return q.powers;
    }

    static boolean isExact(final ColorQuantizer q) {
        return q.exact;
    }

    static int getMaxComponent(final ColorQuantizer q) {
        return q.maxComponent;
    }

    static int[] getSquares(final ColorQuantizer q) {
        return q.squares;
    }
}
