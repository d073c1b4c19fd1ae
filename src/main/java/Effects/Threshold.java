/*
 * Turns each pixel white or black by comparing the truncated mean of its channels with am.cur[0],
 * and keeps its alpha.
 */
package Effects;

public final class Threshold extends Effect {

    final Amount getAmount() {

        return new Amount(

                new int[] {
                        0
                },

                new int[] {
                        255
                },

                new int[] {
                        128
                }
        );
    }

    final String getLabel() {

        return Main.Strings.texts[74];
    }

    final void applyEffect() {

        final int threshold = this.am.cur[0];

        this.progressMax = this.pix.length;

        for (int i = 0; i < this.pix.length; i++) {

            this.progress = i;

            final int a = this.pix[i] >>> 24;

            // The test is at-or-above, so threshold 0 makes every pixel white and 255 keeps only
            // pure white.
            if (((this.pix[i] >> 16 & 255)

                    + (this.pix[i] >> 8 & 255)

                            + (this.pix[i] & 255)) / 3 >= threshold) this.pix[i] = a << 24 | 0xFFFFFF;

            else this.pix[i] = a << 24;
        }
    }
}
