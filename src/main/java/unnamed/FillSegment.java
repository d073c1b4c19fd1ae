package unnamed;

/**
 * A span of a row still to scan in FloodFill: its row, left and right columns, and the direction
 * to the next row.
 */
final class FillSegment {
    int row;
    int startX;
    int endX;
    int step;

    FillSegment(final int row, final int startX, final int endX, final int step) {
        this.row = row;
        this.startX = startX;
        this.endX = endX;
        this.step = step;
    }
}
