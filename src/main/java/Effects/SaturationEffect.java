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
        int r;
        int g;
        int b;
        int a;
        int grey;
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
                a = pix[i] >>> 24;

                // Red component
                r = (pix[i] >> 16) & 255;

                // Green component
                g = (pix[i] >> 8) & 255;

                // Blue component
                b = pix[i] & 255;

                // Calculate mean grey
                grey = (r + g + b) / 3;

                // Interpolate each color channel between this mean grey and
                // its initial value, using the given lambda parameter.
                r = grey + (r - grey) * lambda / 255;
                // lambda is the kept fraction over 255: with adjust -255 every channel becomes the
                // mean grey; with -1 it is almost unchanged.
                g = grey + (g - grey) * lambda / 255;
                b = grey + (b - grey) * lambda / 255;                
                
                pix[i] = (a << 24) | (r << 16) | (g << 8) | b;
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
                a = pix[i] >>> 24;

                // Red component
                r = (pix[i] >> 16) & 255;

                // Green component
                g = (pix[i] >> 8) & 255;

                // Blue component
                b = pix[i] & 255;

                // Calculate mean grey
                grey = (r + g + b) / 3;

                // Push each color channel away from this mean grey,
                // using the given lambda parameter.
                r -= (grey - r) * lambda / 128;
                // The distance from grey grows by lambda / 128, e.g. 64 adds half: r 200 with mean
                // 100 becomes 250.
                g -= (grey - g) * lambda / 128;
                b -= (grey - b) * lambda / 128;

                // Pushing away from grey can leave 0..255, so each channel is clamped before
                // packing.
                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                
                pix[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
    }
}
