/*
 * Scatters the image: each output pixel copies a source pixel picked at a random offset inside a
 * box of the chosen width and height, clamped to the image edges. A fresh buffer is filled and
 * then replaces pix.
 */
package Effects;

import Main.Globals;
import Main.Strings;

/**
 * Pick random pixels around pixels.
 */
public final 
class JitterEffect extends Effect {

    final Amount getAmount() {
        return new Amount(new int[] {1, 1}, new int[] {100, 100}, new int[] {
            10, 10});
    }


    final String getLabel() {
        return Strings.texts[101];
    }


    // [jitter width (1-100), jitter height (1-100)]
    final void applyEffect() {
        int r, c, x, y;
        final int[] pix2 = new int[pix.length];
        final int hr = am.cur[0];
        final int vr = am.cur[1];
        
        progressMax = h;
        
        for (r = 0; r < h; r++) {
            progress = r;
            
            for (c = 0; c < w; c++) {
                final int dst = r * w + c;
                // The offset ranges over 0..hr-1 minus hr/2, so hr 10 gives -5..4 and the box is
                // centred on the pixel.
                x = c + randomOffset(hr) - (hr / 2);
                y = r + randomOffset(vr) - (vr / 2);
                
                // Clamping repeats edge pixels near the border instead of wrapping around.
                if (y < 0)
                    y = 0;
                else if (y >= h)
                    y = h - 1;
                
                if (x < 0)
                    x = 0;
                else if (x >= w)
                    x = w - 1;
                
                pix2[dst] = pix[y * w + x];
            }
        }
        
        pix = pix2;
    }
    
    private static int randomOffset(int range) {
        return Math.abs(Globals.random.nextInt()) % range;
    }
}
