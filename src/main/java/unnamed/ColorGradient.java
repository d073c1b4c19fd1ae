/*
 * Builds a table of packed ARGB colors that blends linearly through up to ten points added in
 * order. Call addPoint for every point first, then buildGradient, then getColor, because getColor
 * reads the table that buildGradient creates.
 */
package unnamed;

public final class ColorGradient {

    private int[] points = new int[10];
    private int pointCount = 0;
    private int[] colors;

    public final void addPoint(int rgb) {
        if (pointCount >= 10) {
            throw new IllegalArgumentException("Only 10 points allowed");
        }
        points[pointCount++] = rgb;
    }

    /**
     * Splits steps evenly across the point-to-point segments. For example, 3 points and 10 steps
     * give segmentSteps 5, which fills indexes 0 to 9. When steps does not divide evenly, the
     * table keeps its full length, but only segmentSteps times (pointCount - 1) entries are
     * written.
     */
    public final void buildGradient(int steps) {
        int segmentSteps = steps / (pointCount - 1);
        // The running color starts at the first point and carries across segments. Each step adds
        // the delta before it stores, so the first entry is one step past point 0, and each
        // segment ends on its next point.
        double[] currentColor = new double[] { ImageUtil.extractChannel(points[0], 'r'), ImageUtil.extractChannel(points[0], 'g'), ImageUtil.extractChannel(points[0], 'b'),
                ImageUtil.extractChannel(points[0], 'a') };
        colors = new int[steps];
        int colorIndex = 0;
        for (int i = 0; i < pointCount - 1; ++i) {
            int startColor = points[i];
            int endColor = points[i + 1];

            // per-step change of each channel (r, g, b, a) between two neighbouring points
            double[] delta = new double[] { (ImageUtil.extractChannel(endColor, 'r') - ImageUtil.extractChannel(startColor, 'r')) / (double) segmentSteps,
                    (ImageUtil.extractChannel(endColor, 'g') - ImageUtil.extractChannel(startColor, 'g')) / (double) segmentSteps,
                    (ImageUtil.extractChannel(endColor, 'b') - ImageUtil.extractChannel(startColor, 'b')) / (double) segmentSteps,
                    (ImageUtil.extractChannel(endColor, 'a') - ImageUtil.extractChannel(startColor, 'a')) / (double) segmentSteps };

            for (int h = 0; h < segmentSteps; h++) {
                currentColor[0] += delta[0];
                currentColor[1] += delta[1];
                currentColor[2] += delta[2];
                currentColor[3] += delta[3];

                if (currentColor[0] > 255) {
                    currentColor[0] = 255;
                }
                if (currentColor[1] > 255) {
                    currentColor[1] = 255;
                }
                if (currentColor[2] > 255) {
                    currentColor[2] = 255;
                }
                if (currentColor[3] > 255) {
                    currentColor[3] = 255;
                }

                // The array is ordered r, g, b, a while packArgb takes alpha first, so the indexes
                // are passed as 3, 0, 1, 2.
                colors[colorIndex++] = ImageUtil.packArgb((int) ImageUtil.roundToLong(currentColor[3]), (int) ImageUtil.roundToLong(currentColor[0]), (int) ImageUtil.roundToLong(currentColor[1]),
                        (int) ImageUtil.roundToLong(currentColor[2]));
            }
        }
    }

    /**
     * An index past the end returns the last built color, so callers can ask for any count of
     * steps beyond the table.
     */
    public final int getColor(int index) {
        return index < colors.length ? colors[index] : colors[colors.length - 1];
    }

}
