/*
 * Inverts any chosen mix of the alpha, red, green and blue channels of every pixel in place, with
 * one flag per channel in am.cur[0] to am.cur[3].
 */
package Effects;

import Main.Strings;

public final class InvertChannels extends Effect {

    final Amount getAmount() {
        return new Amount(new int[]{0, 0, 0, 0}, new int[]{1, 1, 1, 1}, new int[]{0, 0, 0, 0});
    }

    final String getLabel() {
        return Strings.texts[77];
    }

    final void applyEffect() {
        progressMax = pix.length;
        for (int i = 0; i < pix.length; i++) {
            progress = i;
            int ia = pix[i] >>> 24;
            int ir = (pix[i] >> 16) & 255;
            int ig = (pix[i] >> 8) & 255;
            int ib = pix[i] & 255;
            // A flag of 1 replaces the channel with 255 minus itself, so red 200 becomes 55; any
            // other flag leaves the channel as it is.
            if (am.cur[0] == 1) {
                ia = 255 - ia;
            }
            if (am.cur[1] == 1) {
                ir = 255 - ir;
            }
            if (am.cur[2] == 1) {
                ig = 255 - ig;
            }
            if (am.cur[3] == 1) {
                ib = 255 - ib;
            }
            pix[i] = ia << 24 | ir << 16 | ig << 8 | ib;
        }
    }
}
