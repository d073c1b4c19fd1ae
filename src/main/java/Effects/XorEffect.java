/*
 * Flips bits of each colour channel by XOR with am.cur[0] and keeps alpha, so applying it twice
 * with the same value restores the colours.
 */
package Effects;

public final class XorEffect extends Effect {

    final Amount getAmount() {

        return new Amount(

                new int[] {
                        0
                },

                new int[] {
                        255
                },

                new int[] {
                        64
                }
        );
    }

    final String getLabel() {

        return "XOR";
    }

    final void applyEffect() {

        // A value of 64 flips bit 6 of each channel: 10 becomes 74 and 200 becomes 136.
        final int value = this.am.cur[0];

        this.progressMax = this.pix.length;

        for (int i = 0; i < this.pix.length; i++) {

            this.progress = i;

            final int
                    a = (this.pix[i] >>> 24),
                    r = (this.pix[i] >> 16) & 255,
                    g = (this.pix[i] >> 8) & 255,
                    b = this.pix[i] & 255,

                    r2 = r ^ value,
                    g2 = g ^ value,
                    b2 = b ^ value;

            this.pix[i] = a << 24
                    | (255 < r2 ? 255 : (0 > r2 ? 0 : r2)) << 16
                    | (255 < g2 ? 255 : (0 > g2 ? 0 : g2)) << 8
                    | (255 < b2 ? 255 : (0 > b2 ? 0 : b2));
        }
    }
}
