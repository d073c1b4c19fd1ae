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
        byte  outpix;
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

        final byte[] transTable = table;
        
        final int pixels = pix.length;
        // Works in place, so the image size stays unchanged.
        final int[] pix3 = pix;

        progressMax = pix.length;
        
        int alpha1;
        int red1;
        int green1;
        int blue1;
        
        for (i = 0; i < pixels; ++i) {
            progress = i;
            
            alpha1 = pix3[i] >>> 24;
            red1 = (pix3[i] >> 16) & 255;
            green1 = (pix3[i] >> 8) & 255;
            blue1 = pix3[i] & 255;
            
            outpix = transTable[red1];
            // Masking undoes the sign extension of the byte table, giving 0..255 back.
            red1 = outpix & 255;

            outpix = transTable[green1];
            green1 = outpix & 255;

            outpix = transTable[blue1];
            blue1 = outpix & 255;

            pix3[i] = (alpha1 << 24) | (red1 << 16) | (green1 << 8) |
                blue1;
        }
    }
}
