/*
 * Box-blurs the image: each output pixel is the plain mean, per ARGB channel, of all pixels within
 * the chosen radius, with the square window clipped at the borders. Results go to a separate
 * buffer, which replaces pix only after every row is done.
 */
package Effects;

import Main.Strings;

/**
 * Bring blur to the picture.
 */
public final 
class BlurEffect extends Effect {

    final Amount getAmount() {
        return new Amount(1, 25, 3);
    }


    final String getLabel() {
        return Strings.texts[21];
    }


    /* [blur radius in pixel] */
    final void applyEffect() {
        int r, c, rx, ry, A, R, G, B, ntot, pixelNeigh;
        final int blur = am.cur[0];
        progressMax = h;

        // Reading only from pix while writing to pix2 keeps pixels that are already blurred out of
        // their neighbours' averages.
        final int[] pix2 = new int[w * h];

        for (r = 0; r < h; ++r) {
            progress = r;
            
            for (c = 0; c < w; ++c) {
                A = R = G = B = ntot = 0;
                
                for (ry = r - blur; ry <= r + blur; ++ry) {
                    if (ry < 0 || ry >= h) {
                        continue;
                    }
                    
                    for (rx = c - blur; rx <= c + blur; ++rx) {
                        if (rx < 0 || rx >= w) {
                            continue;
                        }
                        
                        pixelNeigh = pix[ry * w + rx];
                        A += pixelNeigh >>> 24;
                        R += (pixelNeigh >> 16) & 255;
                        G += (pixelNeigh >> 8) & 255;
                        B += pixelNeigh & 255;
                        // Only in-bounds pixels are counted. At a corner with radius 3 that is 16
                        // pixels instead of 49. The count is never zero because the centre pixel
                        // is always inside.
                        ++ntot;
                    }
                }
                
                A = A / ntot;
                R = R / ntot;
                G = G / ntot;
                B = B / ntot;
                pix2[(r) * w + (c)] = (A << 24) | (R << 16) | (G << 8) |
                    B;
            }
        }

        pix = pix2;
    }
}
