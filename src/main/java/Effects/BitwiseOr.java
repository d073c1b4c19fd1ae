/*
 * Sets the same bits in the red, green and blue channels of every pixel by OR-ing each with one
 * amount, leaving alpha as it is; pix is rewritten in place and progress counts pixels.
 */
package Effects;

public final class BitwiseOr extends Effect {

    final Amount getAmount() {
        return new Amount(new int[]{0}, new int[]{255}, new int[]{64});
    }

    final String getLabel() {
        return "OR";
    }

    final void applyEffect() {
        int value = am.cur[0];
        progressMax = pix.length;
        for (int i = 0; i < pix.length; i++) {
            progress = i;
            int ia = pix[i] >>> 24;
            int ir = (pix[i] >> 16) & 0xFF;
            int ig = (pix[i] >> 8) & 0xFF;
            int ib = pix[i] & 0xFF;
            // OR only sets bits, so a channel never gets darker: with value 64 (0x40), red 130
            // (0x82) becomes 194 (0xC2) and red 200 stays 200.
            ir |= value;
            ig |= value;
            ib |= value;
            if (ir > 255) {
                ir = 255;
            } else if (ir < 0) {
                ir = 0;
            }
            if (ig > 255) {
                ig = 255;
            } else if (ig < 0) {
                ig = 0;
            }
            if (ib > 255) {
                ib = 255;
            } else if (ib < 0) {
                ib = 0;
            }
            pix[i] = ia << 24 | ir << 16 | ig << 8 | ib;
        }
    }
}
