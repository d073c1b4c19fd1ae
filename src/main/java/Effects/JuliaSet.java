/*
 * Draws a gray Julia set over the whole image, ignoring its pixels; each pixel's brightness is the
 * number of iterations, at most 255, before its point escapes.
 */
package Effects;

import Main.Strings;

public final class JuliaSet extends Effect {


    final Amount getAmount() {
        return new Amount(new int[]{-100, 6},
                new int[]{100, 100},
                new int[]{37, 16});
    }

    final void applyEffect() {
        int pindex = 0;
        double cr = am.cur[0] / 100.0;
        double ci = am.cur[1];
        double[] z = new double[2];
        int iter;

        progressMax = h;
        for (int y = 0; y < h; y++) {
            progress = y;
            for (int x = 0; x < w; x++) {
                // Pixels map onto the square from -2 to 2 on both axes, so column w / 2 gives real
                // part 0.
                z[0] = -2.0 + x * 4.0 / w;
                z[1] = -2.0 + y * 4.0 / h;
                for (iter = 0; iter < 255; iter++) {
                    double zr = z[0];
                    double zi = z[1];
                    z[0] = (zr * zr - zi * zi) + cr;
                    // The imaginary constant is 5 / am.cur[1], so 16 gives 0.3125, while the real
                    // one is am.cur[0] / 100.
                    z[1] = (2.0 * zr * zi) + (5.0 / ci);
                    if (z[0] * z[0] + z[1] * z[1] > 2) {
                        break;
                    }
                }
                pix[pindex++] = 0xFF000000 | (iter << 16) | (iter << 8) | iter;
            }
        }
    }

    final String getLabel() {
        return Strings.texts[71] + " Julia";
    }
}
