/*
 * Moves each channel away from, or with a negative amount toward, the image's mean grey level by a
 * factor derived from am.cur[0]. The result is clamped to 0 to 255 and alpha is kept.
 */
package Effects;

public final class Saturate extends Effect {

    final Amount getAmount() {

        return new Amount(

                new int[] {
                        -100
                },

                new int[] {
                        100
                },

                new int[] {
                        40
                }
        );
    }

    final String getLabel() {

        return Main.Strings.texts[116];
    }

    final void applyEffect() {

        // The divisor works out to 101 + |amount|, so delta stays between about -0.5 and 0.5: an
        // amount of 40 gives 40/141, about 0.28, and 0 leaves the image unchanged.
        final double delta = (double) this.am.cur[0]

                / (201 - (-Math.abs(this.am.cur[0]) + 100));

        // get the current average grayscale level;

        long pixAvg = 0; // it might exceed int, but hardly ever long;

        for (int i = 0; i < this.pix.length; i++)

            pixAvg += (((this.pix[i] >> 16 & 255)

                    + (this.pix[i] >> 8 & 255)
                    + (this.pix[i] & 255)) / 3);

        pixAvg /= this.pix.length;

        this.progressMax = this.pix.length;

        for (int i = 0; i < this.pix.length; i++) {

            this.progress = i;

            final int
                    a = (this.pix[i] >>> 24),
                    r = (this.pix[i] >> 16) & 255,
                    g = (this.pix[i] >> 8) & 255,
                    b = this.pix[i] & 255,

                    r2 = (int) (r + (r - pixAvg) * delta),
                    g2 = (int) (g + (g - pixAvg) * delta),
                    b2 = (int) (b + (b - pixAvg) * delta);

            // With delta 0.28 and a mean of 100, a channel of 200 becomes 228; the int cast
            // truncates before the clamp.
            this.pix[i] = (a << 24)

                    | (255 < r2 ? 255 : (0 > r2 ? 0 : r2)) << 16
                        | (255 < g2 ? 255 : (0 > g2 ? 0 : g2)) << 8
                            | (255 < b2 ? 255 : (0 > b2 ? 0 : b2));
        }
    }
}
