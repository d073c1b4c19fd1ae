/*
 * Applies a gamma curve to red, green and blue through a 256-entry lookup table built once from
 * am.cur[0], so each pixel costs three table reads; alpha is kept.
 */
package Effects;

import Main.Strings;
import unnamed.ScriptImage;

public final class GammaCorrect extends Effect {

    final Amount getAmount() {
        return new Amount(new int[]{-50}, new int[]{50}, new int[]{20});
    }

    final String getLabel() {
        return Strings.texts[165];
    }

    final void applyEffect() {
        // Amounts -50 to 50 give divisors from 0.1 to 1.9: amount 20 gives 70 * 1.8 / 100 + 0.1 =
        // 1.36, and so a gamma of about 0.735.
        double gamma = 1.0 / ((((am.cur[0]+50)*1.8) / 100) + 0.1);

        //Lookup table of gamma corrected channel values
        int[] lookup = new int[256];
        // Progress covers the 256 table entries, then the pixel pass; the final value ends the
        // pixel pass.
        progressMax = 257;
        for (int i = 0; i < lookup.length; i++) {
            progress = i;
            // Adding 0.5 before the cast rounds to the nearest level.
            lookup[i] = (int)(255 * ScriptImage.power((i / 255.0), gamma) + 0.5);

            if (lookup[i] > 255) {
                lookup[i] = 255;
            } else if (lookup[i] < 0) {
                lookup[i] = 0;
            }
        }

        progressMax = pix.length;
        for (int i = 0; i < pix.length; i++) {
            progress = i;
            int alpha = pix[i] >>> 24;
            int red = (pix[i] >> 16) & 255;
            int green = (pix[i] >> 8) & 255;
            int blue = pix[i] & 255;

            red = lookup[red];
            green = lookup[green];
            blue = lookup[blue];
            pix[i] =  alpha<<24  | red<<16  |  green<<8  |  blue;
        }
        progress = pix.length;
    }
}
