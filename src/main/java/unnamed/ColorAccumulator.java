/*
 * Sums the red, green and blue channels of packed colors, each scaled by a weight, into doubles;
 * addWeighted never changes alpha.
 */
package unnamed;

final class ColorAccumulator {
	double red, green, blue, alpha;

	final void addWeighted(int packedColor, double weight) {
		red += ((packedColor >> 16) & 0xff) * weight;
		green += ((packedColor >> 8) & 0xff) * weight;
		blue += (packedColor & 0xff) * weight;
	}
}
