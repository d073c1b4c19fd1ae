package unnamed;

/**
 * Filled by FloodFill.pushSegment: startX holds the row, y the left column.
 */
final class FillSegment {
    int startX;
    int y;
    int endX;
    int step;

    FillSegment(final FloodFill ff, final int startX, final int y, final int endX, final int step) {
        this.startX = startX;
        this.y = y;
        this.endX = endX;
        this.step = step;
    }
}
