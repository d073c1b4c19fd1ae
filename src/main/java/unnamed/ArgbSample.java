/*
 * Holds one color as four separate channel values: red, green, blue and alpha.
 */
package unnamed;

final class ArgbSample {
	int red;
	int green;
	int blue;
	int alpha;
}
