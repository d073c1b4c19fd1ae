package Effects;

import Main.Strings;

/**
 * Map every colour channel through a lookup table that rises linearly
 * from 0 up to a peak level and falls back to 0 at level 255.
 */
public final 
class LevelsEffect extends Effect {

    final Amount getAmount() {
        return new Amount(new int[] {0, 0}, new int[] {255, 255}, new int[] {
            192, 128});
    }


    final String getLabel() {
        return Strings.texts[76];
    }


    // [peak output level (0-255), input level of the peak (0-255)]
    final void applyEffect () {
        int level, i;
        final int peak = am.cur[0], pivot = am.cur[1];

        final byte[] table = new byte[256];

        // Rising part, up to the peak
        for (i = 0       ; i < pivot ; ++i) {
            // Rises linearly to peak at the pivot, e.g. peak 192 at pivot 128 maps 64 to 96.
            level = i * peak / pivot;
            table[i] = (byte) (level <= 255 ? level : 255);
        }

        // Falling part, back down to 0
        for (i = pivot   ; i < 256   ; ++i) {
            // Falls to 0 at input 255; a pivot of 255 keeps the peak there.
            level = pivot == 255 ? peak : (255 - i) * peak / (255 - pivot);
            table[i] = (byte) (level <= 255 ? level : 255);
        }

        final int pixels = pix.length;
        // Works in place, so the image size stays unchanged.

        progressMax = pix.length;
        
        int alpha;
        int red;
        int green;
        int blue;
        
        for (i = 0; i < pixels; ++i) {
            progress = i;
            
            alpha = pix[i] >>> 24;
            red = (pix[i] >> 16) & 255;
            green = (pix[i] >> 8) & 255;
            blue = pix[i] & 255;
            
            // Masking undoes the sign extension of the byte table, giving 0..255 back.
            red = table[red] & 255;

            green = table[green] & 255;

            blue = table[blue] & 255;

            pix[i] = (alpha << 24) | (red << 16) | (green << 8) |
                blue;
        }
    }
}
