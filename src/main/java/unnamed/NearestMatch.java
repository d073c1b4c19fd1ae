/*
 * Holds the running best match of a palette search: the smallest squared distance seen so far and
 * the palette index that gave it. mapPixels resets it before each pixel and OctreeNode.findNearest
 * updates it.
 */
package unnamed;

final class NearestMatch {
    private int bestDistance;
    private int bestIndex;
    
    NearestMatch(final QuantizerTreeBuilder b) {
    }

    static final int setBestDistance(final NearestMatch n, final int d) {
        n.bestDistance = d;
        return d;
    }

    static final int getBestIndex(final NearestMatch n) {
        return n.bestIndex;
    }

    static final int getBestDistance(final NearestMatch n) {
        return n.bestDistance;
    }

    static final int setBestIndex(final NearestMatch n, final int i) {
        n.bestIndex = i;
        return i;
    }
}
