package Effects;

import Main.Strings;

/**
 * Slant the image: each row is squeezed towards the centre, most at the
 * top or at the bottom.
 */
public final 
class SlantEffect extends Effect {

    final Amount getAmount() {
        return
            new Amount(new int[] {0, 1}, new int[] {1, 100}, new int[] {0, 20});
    }


    final String getLabel() {
        return Strings.texts[141];
    }


    // [narrowest at the top (0) or at the bottom (1), amount in percent]
    final void applyEffect() {
        int x, y, sx, sy, towards = am.cur[0], adjust = am.cur[1];        
        // Rows lose up to factor * half the width on each side, scaled linearly over the height.
        double factor = adjust / 100.0, //Put into 0.01 to 1.00 range 
            insetPerRow = factor * (w / 2) / h, a = 0, ra;
        final int[] pixels2 = new int[w * h];

        progressMax = w;

        for (x = 0; x < w; ++x) {
            progress = x;
            
            for (y = 0; y < h; ++y) {
                a = insetPerRow * (towards == 0 ? (h - y) : y);
                // Top or bottom
                ra = w - a * 2.0; // Remaining width after the
                                             // row has been shrunk
                sx = (int) (ra / (double) w * x + a);
                sy = y;

                // Target pixels no source column lands on stay 0, transparent.
                pixels2[(y) * w + (sx)] = pix[(sy) * w + (x)];
            }
        }
        
        pix = pixels2;
    }
}
