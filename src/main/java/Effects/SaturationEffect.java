package Effects;

import Main.Strings;

/**
 * Adjust saturation of image. Negative values fade the colors towards
 * grey, positive values push them away from grey.
 */
public final 
class SaturationEffect extends Effect {

    final Amount getAmount() {
        return new Amount(new int[] {-255}, new int[] {255}, new int[] {64});
    }


    final String getLabel() {
        return Strings.texts[78];
    }


    /*
     * [number between -255 and 255] less than 0, desaturates an image. That
     * means adding grey to every pixel. more than 0, saturates and adds more
     * color to the picture.
     */
    final void applyEffect() {
        int adjust = am.cur[0];
        int r10;
        int g10;
        int b10;
        int A1;
        int y1;
        int lambda;
        
        // Negative values blend towards the channel mean, so results stay within 0..255 and need
        // no clamping.
        if (adjust < 0) {
            // Amount of grey we want to add (not in percent)
            lambda = Math.abs(adjust);

            // Amount of color that is kept
            lambda = 255 - lambda;

            // We get pictures with more grey
            progressMax = pix.length;

            for (int i = 0; i < pix.length; i++) {
                progress = i;

                // Alpha
                A1 = pix[i] >>> 24;

                // Red component
                r10 = (pix[i] >> 16) & 255;

                // Green component
                g10 = (pix[i] >> 8) & 255;

                // Blue component
                b10 = pix[i] & 255;

                // Calculate mean grey
                y1 = (r10 + g10 + b10) / 3;

                // Interpolate each color channel between this mean grey and
                // its initial value, using the given lambda parameter.
                r10 = y1 + (r10 - y1) * lambda / 255;
                // lambda is the kept fraction over 255: with adjust -255 every channel becomes the
                // mean grey; with -1 it is almost unchanged.
                g10 = y1 + (g10 - y1) * lambda / 255;
                b10 = y1 + (b10 - y1) * lambda / 255;                
                
                pix[i] = (A1 << 24) | (r10 << 16) | (g10 << 8) | b10;
            }
        } else {
            // Amount of saturation we want to add (not in percent)
            lambda = adjust;

            // We get pictures with more saturation
            progressMax = pix.length;

            // Includes adjust 0, where lambda is 0 and pixels stay unchanged.
            for (int i = 0; i < pix.length; i++) {
                progress = i;

                // Alpha
                A1 = pix[i] >>> 24;

                // Red component
                r10 = (pix[i] >> 16) & 255;

                // Green component
                g10 = (pix[i] >> 8) & 255;

                // Blue component
                b10 = pix[i] & 255;

                // Calculate mean grey
                y1 = (r10 + g10 + b10) / 3;

                // Push each color channel away from this mean grey,
                // using the given lambda parameter.
                r10 -= (y1 - r10) * lambda / 128;
                // The distance from grey grows by lambda / 128, e.g. 64 adds half: r 200 with mean
                // 100 becomes 250.
                g10 -= (y1 - g10) * lambda / 128;
                b10 -= (y1 - b10) * lambda / 128;

                // Pushing away from grey can leave 0..255, so each channel is clamped before
                // packing.
                if (r10 > 255) {
                    r10 = 255;
                } else if (r10 < 0) {
                    r10 = 0;
                }
                if (g10 > 255) {
                    g10 = 255;
                } else if (g10 < 0) {
                    g10 = 0;
                }
                if (b10 > 255) {
                    b10 = 255;
                } else if (b10 < 0) {
                    b10 = 0;
                }
                
                pix[i] = (A1 << 24) | (r10 << 16) | (g10 << 8) | b10;
            }
        }
    }
}
