package unnamed;

/**
 * Mutable integer pair holding x and y.
 */
final class Point {
	int x, y;

	Point(int xPos, int yPos) {
		x = xPos;
		y = yPos;
	}
}
