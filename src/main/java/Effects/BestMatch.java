/*
 * Holds the smallest colour distance found so far and the palette index that produced it;
 * ColorQuantizer resets the cost before each pixel, and QuantNode's closest-colour search lowers
 * both values together.
 */
package Effects;

final class BestMatch {

    private int bestCost;
    private int bestIndex;

    BestMatch(final ColorQuantizer tree) {}

    static int setBestCost(final BestMatch match,
                           final int cost) {

        return match.bestCost = cost;
    }

    static int getBestIndex(final BestMatch match) {

        return match.bestIndex;
    }

    static int getBestCost(final BestMatch match) {

        return match.bestCost;
    }

    static int setBestIndex(final BestMatch match,
                            final int index) {

        return match.bestIndex = index;
    }
}
